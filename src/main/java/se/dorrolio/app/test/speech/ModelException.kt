/*
 * An IOException that carries a problem string besides its message.
 */
package se.dorrolio.app.test.speech

import java.io.IOException

class ModelException(val problem: String, message: String) : IOException(message)
