package se.dorrolio.app.test.speech

// Samplingsfrekvens i Hz.
const val SAMPLE_RATE = 16000
