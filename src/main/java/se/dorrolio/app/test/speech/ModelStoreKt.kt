/*
 * Opens an HTTP connection for one model file, asks for bytes from offset onward when resuming,
 * and wraps the result in a Remote. The Remote holds a resumed flag, the body stream and a
 * disconnect hook that receive closes through use.
 */
@file:JvmName("ModelStoreKt")

package se.dorrolio.app.test.speech

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal fun openHttps(
    url: String,
    offset: Long,
): Remote {
    val timeout = 20 * 1000

    val read = 30 * 1000

    val connection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeout
            readTimeout = read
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
