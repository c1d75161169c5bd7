/*
 * Holds a kind label and optional text, which defaults to null.
 */
package se.dorrolio.app.test.speech

class Heard(val kind: String, val text: String? = null)
