/*
 * Captures 16-bit mono microphone audio at 16 kHz into a float array, 320 samples at a time, on
 * the calling thread. stop() and abort() share volatile fields with the loop, so they can be
 * called from another thread. The loop ends on silence, at the stop deadline, on abort, or when
 * the 15-second buffer is full.
 */
package se.dorrolio.app.test.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException

/**
 * Spelar in 16 kHz mono i rutor om 320 samplingar tills tystnad,
 * stop(), abort() eller taket MAX_MS.
 */
class Recorder {
    /**
     * Long.MAX_VALUE means no stop has been requested; any other value is a System.nanoTime
     * deadline.
     */
    @Volatile
    private var stopAt = Long.MAX_VALUE

    @Volatile
    var aborted = false
        private set

    /** Spelar in ytterligare TAIL_MS innan inspelningen slutar. */
    fun stop() {
        // Only the first call sets the deadline, and TAIL_MS 300 puts it 300,000,000 ns ahead.
        if (stopAt == Long.MAX_VALUE) stopAt = System.nanoTime() + TAIL_MS * 1_000_000L
    }

    fun abort() {
        aborted = true
    }

    /** Blockerar tills inspelningen är slut; tom array om den avbröts. */
    @Throws(IOException::class)
    fun record(onListening: () -> Unit): FloatArray {
        val minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBytes <= 0) throw IOException("Mikrofonen stöder inte 16 kHz")
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBytes, SAMPLE_RATE),
        )
        // 16,000 * 15,000 / 1000 gives 240,000 samples, exactly 750 chunks of 320, each 20 ms
        // long.
        val capacity = SAMPLE_RATE * MAX_MS / 1000
        val chunkSamples = SpeechActivity.FRAME
        val samples = FloatArray(capacity)
        val chunk = ShortArray(chunkSamples)
        val levels = mutableListOf<Float>()
        var written = 0
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) throw IOException("Mikrofonen gick inte att öppna")
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IOException("Mikrofonen används av något annat")
            while (!aborted && written + chunkSamples <= capacity) {
                if (System.nanoTime() >= stopAt) break
                if (record.read(chunk, 0, chunkSamples) != chunkSamples) throw IOException("Mikrofonen slutade svara")
                if (written == 0) onListening()
                // Dividing by 32768 maps the shorts to the range -1.0 up to just under 1.0.
                for (index in chunk.indices) samples[written + index] = chunk[index] / 32768f
                levels += SpeechActivity.level(samples, written)
                written += chunkSamples
                // The silence check is skipped once stop() has set a deadline, so the tail is
                // still recorded.
                if (stopAt == Long.MAX_VALUE && SpeechActivity.shouldEnd(levels, SILENCE_HOLD_MS)) break
            }
            return if (aborted) FloatArray(0) else samples.copyOf(written)
        } finally {
            // Runs after copyOf has already taken the returned samples, then clears both working
            // buffers.
            samples.fill(0f)
            chunk.fill(0)
            // stop() can throw if recording never started, so a failure there must not skip
            // release().
            runCatching { record.stop() }
            record.release()
        }
    }

    private companion object {
        const val MAX_MS = 15_000
        const val SILENCE_HOLD_MS = 1_500
        const val TAIL_MS = 300
    }
}
