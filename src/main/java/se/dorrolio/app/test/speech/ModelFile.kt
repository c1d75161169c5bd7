/*
 * Builds the download url from repo, revision and path. Those three are not kept as properties.
 */
package se.dorrolio.app.test.speech

// En modellfil på Hugging Face med förväntad storlek och SHA-256.
class ModelFile(
    val name: String,
    repo: String,
    revision: String,
    path: String,
    val bytes: Long,
    val sha256: String,
) {
    val url = "$HUB/$repo/resolve/$revision/$path"
}
