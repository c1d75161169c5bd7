/*
 * Stand-in for the model hub, for the tests and the start command, since these machines reach no
 * hub. An HTTP server on 127.0.0.1 serves whatever files lie in its folder: a request for
 * /{repo}/resolve/{revision}/{path} gets the file at that same path inside the folder. It answers
 * "Range: bytes=N-" with 206 and the rest of the file, a missing file with 404, and can be told to
 * cut the next answer after some bytes, so that a resume can be seen, or to hold it there until
 * release(), so that a download can be caught while it runs.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class Hub(val folder: File, port: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    @Volatile private var stopAt: Long? = null
    @Volatile private var cutting = false
    private val gate = CountDownLatch(1)

    /** The Range header of each request, in order. */
    val ranges: MutableList<String?> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            exchange.use {
                val file = File(folder, exchange.requestURI.path)
                val range = exchange.requestHeaders.getFirst("Range")
                ranges += range
                if (!file.isFile) {
                    exchange.sendResponseHeaders(404, -1)
                    return@use
                }
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toLong() ?: 0L
                if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${file.length() - 1}/${file.length()}")
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, file.length() - from)
                // A cut or a hold applies to one answer only.
                val stop = stopAt.also { stopAt = null }
                file.inputStream().use { input ->
                    input.skip(from)
                    var sent = 0L
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val room = if (stop != null && sent < stop) minOf(stop - sent, buffer.size.toLong()).toInt() else buffer.size
                        val read = input.read(buffer, 0, room)
                        if (read < 0) break
                        exchange.responseBody.write(buffer, 0, read)
                        sent += read
                        if (sent == stop) {
                            exchange.responseBody.flush()
                            // Closing the socket before the promised length drops the connection.
                            if (cutting) throw java.io.IOException("Cut after $stop bytes")
                            gate.await()
                        }
                    }
                }
            }
        }
        server.start()
    }

    /** Drops the next answer's connection after the given bytes. */
    fun cut(bytes: Long) {
        cutting = true
        stopAt = bytes
    }

    /** Holds the next answer after the given bytes until release(). */
    fun hold(bytes: Long) {
        cutting = false
        stopAt = bytes
    }

    fun release() {
        gate.countDown()
    }

    override fun close() {
        release()
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }
}
