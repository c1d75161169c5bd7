/*
 * Holds an open remote response body; close() runs onClose even when closing the body throws.
 */
package se.dorrolio.app.test.speech

import java.io.InputStream

/** Ett öppet fjärrsvar; close() stänger kroppen och anropar onClose. */
class Remote(
    val resumed: Boolean,
    val body: InputStream,
    private val onClose: () -> Unit = {},
) : AutoCloseable {
    override fun close() {
        runCatching { body.close() }
        onClose()
    }
}
