/*
 * Stand-in speech models for the tests and the start command, since the real weights can't be
 * fetched here. models.py makes small graphs and vocabularies once a build (in
 * target/stand-in-models), ONNX Runtime saves the Pianissimo graphs in its ORT format, and write
 * pads each file to the byte count that Files pins, so that ModelStore.isInstalled holds. Their
 * SHA-256 never matches the pinned one.
 */
package stubs

import ai.onnxruntime.OrtSession
import se.dorrolio.app.test.speech.Files
import se.dorrolio.app.test.speech.ModelFile
import se.dorrolio.app.test.speech.environment
import java.io.File
import java.io.RandomAccessFile

object StandInModels {
    private val made: File by lazy {
        val folder = File("target/stand-in-models")
        val last = File(folder, Files.DECODER.name)
        if (!last.exists()) {
            val python = ProcessBuilder("/usr/bin/python3", "stubs/models.py", folder.path).inheritIO().start()
            check(python.waitFor() == 0) { "models.py failed" }
            for (model in listOf(Files.ENCODER_INT8, Files.ENCODER_INT4, Files.DECODER)) {
                OrtSession.SessionOptions().use { options ->
                    options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT)
                    options.setOptimizedModelFilePath(File(folder, model.name).path)
                    options.addConfigEntry("session.save_model_format", "ORT")
                    environment.createSession(File(folder, model.name.replace(".ort", ".onnx")).path, options).close()
                }
            }
        }
        folder
    }

    /** Installs the files into a model folder. */
    fun install(folder: File, files: List<ModelFile>) = files.forEach { write(it, File(folder, it.name)) }

    /** Writes the stand-in for a model at the target, at the model's pinned length. */
    fun write(model: ModelFile, target: File) {
        target.parentFile.mkdirs()
        val bytes = File(made, model.name).readBytes()
        val room = model.bytes - bytes.size
        val padding = when (model.name.substringAfterLast('.')) {
            // ModelProto's doc_string (field 6): its tag and length; the zeros after it are its text.
            "onnx" -> byteArrayOf(0x32) + varint(room - 1 - varint(room).size)
            "txt" -> ByteArray(room.toInt()) { '\n'.code.toByte() }
            "json" -> ByteArray(room.toInt()) { ' '.code.toByte() }
            // An ORT file ends where its flatbuffer says; zeros after it are left unread.
            else -> ByteArray(0)
        }
        target.writeBytes(bytes + padding)
        RandomAccessFile(target, "rw").use { it.setLength(model.bytes) }
    }

    private fun varint(value: Long): ByteArray {
        val out = mutableListOf<Byte>()
        var rest = value
        while (rest >= 0x80) {
            out += (rest and 0x7f or 0x80).toByte()
            rest = rest ushr 7
        }
        return (out + rest.toByte()).toByteArray()
    }
}
