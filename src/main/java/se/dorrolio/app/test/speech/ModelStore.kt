/*
 * Keeps model files in one folder. download sends each missing file through fetch and receive into
 * a .part file, checks its length and SHA-256, and only then renames it into place. The queries
 * treat a file as installed when its length matches exactly. The cancelled flag is shared between
 * cancel and the read loop, and download clears it on entry, so a cancel made before download
 * starts has no effect.
 */
package se.dorrolio.app.test.speech

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads, stores, and throws away the model files on the device.
 *
 * A file comes down as `<name>.part`, is checked against its SHA-256, and is
 * renamed into place only then, so the store never contains a half-written
 * model it would later trust. The `.part` survives interruption, and the next
 * run asks the peer to continue where the last one stopped.
 */
class ModelStore(
    private val folder: File,
    private val freeBytes: () -> Long = { folder.mkdirs(); folder.usableSpace },
    private val open: (url: String, offset: Long) -> Remote = ::openHttps,
) {
    // Volatile, so a cancel from another thread is seen by the read loop on its next pass.
    @Volatile
    private var cancelled = false

    fun file(model: ModelFile): File = File(folder, model.name)

    private fun part(model: ModelFile): File = File(folder, "${model.name}.part")

    // Length alone decides this; checksums are checked only in fetch and removeCorrupt.
    fun isInstalled(model: ModelFile): Boolean = file(model).length() == model.bytes

    fun isInstalled(variant: Variant): Boolean =
        variant.files.all { isInstalled(it) }

    // Counts everything in the folder, including leftover .part files.
    fun installedBytes(): Long = folder.listFiles().orEmpty().sumOf { it.length() }

    /** Bytes of this model that are actually on the device, finished or not. */
    private fun presentBytes(model: ModelFile): Long =
        when {
            isInstalled(model) -> model.bytes
            else -> part(model).length().coerceAtMost(model.bytes)
        }

    fun cancel() {
        cancelled = true
    }

    // Also deletes .part files, so any interrupted download starts again from zero.
    fun removeAll() {
        folder.listFiles().orEmpty().forEach { it.delete() }
    }

    /**
     * Deletes installed files that fail their checksum. Returns whether
     * anything was removed.
     */
    fun removeCorrupt(files: List<ModelFile>): Boolean {
        val broken =
            files.filter {
                // A missing file is not counted as broken, only an existing one whose hash
                // differs.
                file(it).exists() && sha256(file(it)) != it.sha256
            }

        broken.forEach { file(it).delete() }
        return broken.isNotEmpty()
    }

    /**
     * Brings every missing file down, verifies it, and installs it. Progress
     * is reported as a whole percentage, and only when it changes.
     */
    @Throws(ModelException::class)
    fun download(
        files: List<ModelFile>,
        onPercent: (Int) -> Unit,
    ) {
        cancelled = false

        folder.mkdirs()

        val total = files.sumOf { it.bytes }

        // A resumed download is already on the device and must not be refused
        // for running short of the very space it is filling.
        val fetching = total - files.sumOf { presentBytes(it) }

        // Example: total 1000 MiB with 400 MiB already present gives fetching 600 MiB, which needs
        // at least 900 MiB free.
        if (fetching > 0 && freeBytes() < fetching + MARGIN) {
            throw ModelException("storage", "F\u00f6r lite utrymme")
        }

        // Starts at -1 so the first percentage computed, even 0, is always reported.
        var reported = -1

        for (model in files) {
            if (isInstalled(model)) {
                continue
            }

            fetch(model) {
                // Recomputed over every file on each callback, so installed files count too.
                // Example: files of 100 and 300 bytes, the first installed and the second's .part
                // at 150, give 250 done and 62 percent.
                val done = files.sumOf { presentBytes(it) }
                val percent = (done * 100 / total).toInt()

                if (percent != reported) {
                    reported = percent

                    onPercent(percent)
                }
            }
        }
    }

    private fun fetch(
        model: ModelFile,
        onProgress: () -> Unit,
    ) {
        val part = part(model)

        // A .part longer than the model cannot be a prefix of it, so it is dropped and fetched
        // again.
        if (part.length() > model.bytes) {
            part.delete()
        }

        // A .part already at full length skips the network and goes straight to the checks.
        if (part.length() < model.bytes) {
            try {
                receive(model, part, onProgress)
            } catch (cause: ModelException) {
                throw cause
            } catch (cause: IOException) {
                // An I/O failure with less than MIN_FREE left is reported as a storage problem,
                // not a network one.
                val space = freeBytes()
                val code = if (space >= MIN_FREE) "network" else "storage"

                throw ModelException(code, cause.message ?: "Avbrott")
            }
        }

        // A cancelled read leaves the .part in place, so the next run resumes from it.
        if (cancelled) {
            throw ModelException("cancelled", "Pausad")
        }

        if (part.length() != model.bytes) {
            throw ModelException("network", "Filen blev inte komplett")
        }

        // A bad hash deletes the .part, because resuming from a wrong prefix would fail again.
        if (sha256(part) != model.sha256) {
            part.delete()
            throw ModelException("corrupt", "Fel kontrollsumma")
        }

        // The old file is deleted first, since renameTo does not reliably replace an existing
        // target.
        file(model).delete()
        if (!part.renameTo(file(model))) {
            throw ModelException("storage", "Filen gick inte att spara")
        }
        // Called after the rename, so presentBytes now counts this file as installed.
        onProgress()
    }

    /** Every byte is counted, so a server that lies about the size is caught. */
    private fun receive(
        model: ModelFile,
        part: File,
        onProgress: () -> Unit,
    ) {
        // Asks for bytes from the current .part length. If the peer does not resume, kept is 0 and
        // the stream opens without append, so the .part is rewritten from the start.
        open(model.url, part.length()).use { remote ->
            val kept =
                part.length().takeIf {
                    remote.resumed
                } ?: 0L

            var written = kept

            FileOutputStream(part, remote.resumed).use { output ->
                val buffer = ByteArray(64 * 1024)

                while (!cancelled) {
                    val read = remote.body.read(buffer)
                    if (read < 0) {
                        break
                    }

                    written += read

                    // More bytes than the manifest promises is not a model.
                    if (written > model.bytes) {
                        break
                    }

                    output.write(buffer, 0, read)

                    onProgress()
                }

                // The bytes are synced to disk before they are trusted to be there.
                output.fd.sync()
            }

            if (written > model.bytes) {
                part.delete()

                throw ModelException("corrupt", "Filen \u00e4r f\u00f6r stor")
            }
        }
    }

    companion object {
        const val MARGIN = 300L * 1024 * 1024

        private const val MIN_FREE = 50L * 1024 * 1024

        /**
         * Streams the file and returns lowercase hex. Callers compare it to model.sha256 exactly,
         * so the manifest hash must also be lowercase.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")

            file.inputStream().use { input ->
                val buffer = ByteArray(256 * 1024)

                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }

                    digest.update(buffer, 0, read)
                }
            }

            return digest.digest().joinToString(separator = "") { "%02x".format(it) }
        }
    }
}

/**
 * Opens an HTTP connection for one model file, asks for bytes from offset onward when resuming,
 * and wraps the result in a Remote. The Remote holds a resumed flag, the body stream and a
 * disconnect hook that receive closes through use.
 */
internal fun openHttps(
    url: String,
    offset: Long,
): Remote {
    val connection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20 * 1000
            readTimeout = 30 * 1000
            setRequestProperty("User-Agent", "dorrolio-app")
            // Asks for no compression, so the body bytes match the file bytes that receive counts
            // against the manifest size.
            setRequestProperty("Accept-Encoding", "identity")

            if (offset > 0) {
                setRequestProperty("Range", "bytes=$offset-")
            }
        }

    // A dropped connection throws from here; the half-open socket goes with it.
    val status =
        try {
            connection.responseCode
        } catch (failure: IOException) {
            connection.disconnect()

            throw failure
        }

    // A 200 after a Range request means the whole file was sent, so resumed is false and receive
    // restarts the file.
    if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
        connection.disconnect()

        throw ModelException("network", "Servern svarade $status")
    }

    return Remote(
        status == HttpURLConnection.HTTP_PARTIAL,
        connection.inputStream,
        connection::disconnect,
    )
}
