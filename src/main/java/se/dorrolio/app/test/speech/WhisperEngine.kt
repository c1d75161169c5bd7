/*
 * Turns a mono sample array into text with a Whisper encoder and decoder. The samples become
 * Whisper's log-mel features in plain Kotlin, the encoder encodes them once, and the decoder runs
 * once per token in a greedy loop over the whole sequence so far. The tokens go back to text
 * through the vocabulary and the byte-level mapping. The sessions open in the constructor and stay
 * open until close().
 */
package se.dorrolio.app.test.speech

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.FloatBuffer
import java.nio.LongBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Två modeller: kodaren gör 30 s mel-features till vektorer och
 * decodern väljer nästa token utifrån dem och de tidigare tokens.
 */
class WhisperEngine @Throws(OrtException::class, IOException::class) constructor(
    store: ModelStore,
) : Engine {
    /** Token-id → text, ur vocab.json vänd åt andra hållet. */
    private val vocabulary = HashMap<Int, String>().also { map ->
        // trim drops the whitespace padding after the object.
        val json = JSONObject(store.file(Files.WHISPER_VOCABULARY).readText().trim())
        for (token in json.keys()) map[json.getInt(token)] = token
    }

    /** Kodare och decoder, i den ordningen. */
    private val sessions: List<OrtSession> = openSessions(
        store.file(Files.WHISPER_ENCODER).path,
        store.file(Files.WHISPER_DECODER).path,
    )
    private val encoder = sessions[0]
    private val decoder = sessions[1]

    override fun transcribe(samples: FloatArray, options: OrtSession.RunOptions): String {
        val features = OnnxTensor.createTensor(environment, FloatBuffer.wrap(logMel(samples)), longArrayOf(1, N_MELS.toLong(), FRAMES.toLong()))
        // The encoder result stays open while the decoder reads its hidden states.
        return features.use { encoder.run(mapOf("input_features" to features), options) }.use { encoded ->
            val hidden = encoded.tensor("last_hidden_state")
            val tokens = mutableListOf(START, SWEDISH, TRANSCRIBE, NO_TIMESTAMPS)
            while (tokens.size < MAX_TOKENS) {
                val ids = OnnxTensor.createTensor(environment, LongBuffer.wrap(tokens.map(Int::toLong).toLongArray()), longArrayOf(1, tokens.size.toLong()))
                val next = ids.use { decoder.run(mapOf("input_ids" to ids, "encoder_hidden_states" to hidden), options) }.use { out ->
                    // Logits are [1, n, vocabularySize]; only the last position picks the next token.
                    val logits = out.tensor("logits")
                    val size = logits.info.shape[2].toInt()
                    val last = FloatArray(size)
                    val buffer = logits.floatBuffer
                    buffer.position(buffer.limit() - size)
                    buffer.get(last)
                    argmax(last, 0, size)
                }
                if (next == END) break
                tokens += next
            }
            decodeTokens(tokens, vocabulary)
        }
    }

    @Throws(OrtException::class)
    override fun close() {
        for (session in sessions) {
            session.close()
        }
    }

    companion object {
        private const val END = 50257
        private const val START = 50258
        private const val SWEDISH = 50273
        private const val TRANSCRIBE = 50359
        private const val NO_TIMESTAMPS = 50363
        private const val MAX_TOKENS = 448

        private const val SAMPLES = 480_000
        private const val N_FFT = 400
        private const val HOP = 160
        private const val BINS = N_FFT / 2 + 1
        private const val N_MELS = 80
        private const val FRAMES = SAMPLES / HOP

        /** Periodiskt Hann-fönster. */
        private val WINDOW = DoubleArray(N_FFT) { 0.5 - 0.5 * cos(2 * PI * it / N_FFT) }

        // DFT tables laid out [bin][sample]: entry k * N_FFT + n holds the angle 2πkn / N_FFT.
        private val COS = DoubleArray(BINS * N_FFT) { cos(2 * PI * (it / N_FFT) * (it % N_FFT) / N_FFT) }
        private val SIN = DoubleArray(BINS * N_FFT) { sin(2 * PI * (it / N_FFT) * (it % N_FFT) / N_FFT) }

        /**
         * Slaney-style mel filters as librosa makes them for 16 kHz, n_fft 400 and 80 bands, laid
         * out [mel][bin]. Each triangle is scaled by 2 / its width in Hz.
         */
        private val FILTERS = DoubleArray(N_MELS * BINS).also { filters ->
            val top = toMel(8000.0)
            val edges = DoubleArray(N_MELS + 2) { toHz(top * it / (N_MELS + 1)) }
            for (m in 0 until N_MELS) {
                for (k in 0 until BINS) {
                    // Bin k lies at 16000 / 400 * k Hz.
                    val hz = 40.0 * k
                    val rising = (hz - edges[m]) / (edges[m + 1] - edges[m])
                    val falling = (edges[m + 2] - hz) / (edges[m + 2] - edges[m + 1])
                    filters[m * BINS + k] = max(0.0, min(rising, falling)) * 2 / (edges[m + 2] - edges[m])
                }
            }
        }

        // Slaney's scale: linear below 1000 Hz (15 mel), logarithmic above.
        private fun toMel(hz: Double) = if (hz < 1000) hz * 3 / 200 else 15 + ln(hz / 1000) * 27 / ln(6.4)

        private fun toHz(mel: Double) = if (mel < 15) mel * 200 / 3 else 1000 * exp((mel - 15) * ln(6.4) / 27)

        /**
         * GPT-2:s byte-tecken → byte. Skrivbara bytes står för sig själva,
         * övriga får tecknen från 256 och uppåt i tur och ordning.
         */
        private val BYTES = IntArray(256 + 68).also { table ->
            var extra = 0
            for (byte in 0 until 256) {
                val printable = byte in 33..126 || byte in 161..172 || byte in 174..255
                table[if (printable) byte else 256 + extra++] = byte
            }
        }

        /**
         * Whisper's features for 30 s, laid out [mel][frame]: the samples are padded with zeros or
         * cut to 30 s, then reflected by N_FFT / 2 at each end, and the last STFT frame is dropped.
         */
        private fun logMel(samples: FloatArray): FloatArray {
            val half = N_FFT / 2
            val padded = FloatArray(SAMPLES + N_FFT)
            samples.copyInto(padded, half, 0, min(samples.size, SAMPLES))
            for (i in 1..half) {
                padded[half - i] = padded[half + i]
                padded[half + SAMPLES - 1 + i] = padded[half + SAMPLES - 1 - i]
            }
            val mel = FloatArray(N_MELS * FRAMES)
            val frame = DoubleArray(N_FFT)
            val power = DoubleArray(BINS)
            for (t in 0 until FRAMES) {
                for (n in 0 until N_FFT) frame[n] = padded[t * HOP + n] * WINDOW[n]
                for (k in 0 until BINS) {
                    var re = 0.0
                    var im = 0.0
                    for (n in 0 until N_FFT) {
                        re += frame[n] * COS[k * N_FFT + n]
                        im += frame[n] * SIN[k * N_FFT + n]
                    }
                    power[k] = re * re + im * im
                }
                for (m in 0 until N_MELS) {
                    var sum = 0.0
                    for (k in 0 until BINS) sum += FILTERS[m * BINS + k] * power[k]
                    mel[m * FRAMES + t] = log10(max(sum, 1e-10)).toFloat()
                }
            }
            // Nothing stays more than 8 below the loudest value, then the range is scaled.
            val floor = mel.max() - 8
            for (i in mel.indices) mel[i] = (max(mel[i], floor) + 4) / 4
            return mel
        }

        /**
         * Token ids back to text. Special ids (END and above) and ids missing from the vocabulary
         * add nothing; the rest map char by char to bytes, which are read as UTF-8 and trimmed.
         */
        fun decodeTokens(ids: List<Int>, vocabulary: Map<Int, String>): String {
            val bytes = ByteArrayOutputStream()
            for (id in ids) {
                if (id < END) vocabulary[id]?.forEach { bytes.write(BYTES[it.code]) }
            }
            return bytes.toByteArray().decodeToString().trim()
        }
    }
}
