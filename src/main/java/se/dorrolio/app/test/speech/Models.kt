/*
 * ort and whisper build ModelFile entries that share a fixed repository and revision, so each call
 * supplies only the name, size and checksum. ort reuses the name as its path. The system property
 * dorrolio.hub points HUB at another host.
 */
package se.dorrolio.app.test.speech

internal val HUB: String = System.getProperty("dorrolio.hub") ?: "https://huggingface.co"

internal fun ort(
    name: String,
    bytes: Long,
    sha256: String,
) = ModelFile(
    name = name,
    repo = "s0undy/pianissimo-sv-ort",
    revision = "9624ae401592c993b877b1efcb900a853522ce26",
    path = name,
    bytes = bytes,
    sha256 = sha256,
)

internal fun whisper(
    name: String,
    path: String,
    bytes: Long,
    sha256: String,
) = ModelFile(
    name = name,
    repo = "onnx-community/kb-whisper-tiny-ONNX",
    revision = "7b613f21a08eb56429420a486c47bd8a66dbe507",
    path = path,
    bytes = bytes,
    sha256 = sha256,
)
