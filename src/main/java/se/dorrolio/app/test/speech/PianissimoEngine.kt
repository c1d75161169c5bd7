/*
 * Turns a mono sample array into text with three ONNX sessions that run one after another. The
 * features session makes feature frames from the waveform, and the encoder session encodes them.
 * encode copies the encoder output into an Encoded holder. decode then runs the decoder once per
 * step in a greedy loop, carrying the last token and the recurrent state from one call to the
 * next. The sessions open in the constructor and stay open until close().
 */
package se.dorrolio.app.test.speech

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.io.IOException
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer

/**
 * Tre modeller: featurefilen gör vågformer till featurerutor, den valda
 * kodarfilen kodar dem och decodern avkodar en symbol i taget.
 */
class PianissimoEngine @Throws(OrtException::class, IOException::class) constructor(
    store: ModelStore,
    encoderFile: ModelFile,
) : Engine {
    /** Token-id → text, ur rader på formen "text id". */
    private val vocabulary = parseVocabulary(store.file(Files.VOCABULARY).readText())

    /** Features, kodare och decoder, i den ordningen. */
    private val sessions: List<OrtSession> = openSessions(
        store.file(Files.FEATURES).path,
        store.file(encoderFile).path,
        store.file(Files.DECODER).path,
    )
    /**
     * These indexes follow the order in which the paths were passed to openSessions.
     */
    private val features = sessions[0]
    private val encoder = sessions[1]
    private val decoder = sessions[2]

    override fun transcribe(samples: FloatArray, options: OrtSession.RunOptions): String {
        val encoded = encode(samples, options)
        return decode(encoded, options)
    }

    private fun encode(samples: FloatArray, options: OrtSession.RunOptions): Encoded {
        // Batch of one: the samples get shape [1, n] and their count gets shape [1].
        val waveforms = OnnxTensor.createTensor(environment, FloatBuffer.wrap(samples), longArrayOf(1, samples.size.toLong()))
        val lens = OnnxTensor.createTensor(environment, LongBuffer.wrap(longArrayOf(samples.size.toLong())), longArrayOf(1))
        // The nested use blocks close both input tensors once the features run returns, while mel
        // stays open until the encoder has read it.
        val mel = waveforms.use {
            lens.use {
                features.run(mapOf("waveforms" to waveforms, "waveforms_lens" to lens), options)
            }
        }
        return mel.use {
            encoder.run(
                mapOf(
                    "audio_signal" to mel.tensor("features"),
                    "length" to mel.tensor("features_lens"),
                ),
                options,
            ).use { out ->
                val vectors = out.tensor("outputs")
                // [1, width, stride]
                val shape = vectors.info.shape.map { it.toInt() }
                val width = shape[1]
                val stride = shape[2]
                // Capping at stride keeps decode inside the stored data, since frame t of channel
                // c is read at stride * c + t.
                val length = out.tensor("encoded_lengths").longBuffer.get(0).toInt()
                Encoded(vectors.floatBuffer.toArray(), width, stride, minOf(stride, length))
            }
        }
    }

    /**
     * Girig avkodning, en ruta i taget. Utdata är poäng för token
     * 0..BLANK följda av DURATIONS poäng för hur många rutor som hoppas över.
     */
    private fun decode(encoded: Encoded, options: OrtSession.RunOptions): String {
        val text = StringBuilder()
        val frame = FloatArray(encoded.width)
        // The two states are 640 values per layer, so 1280 matches the shape [2, 1, 640] passed
        // below; both start at zero.
        var hidden = FloatArray(STATE_SIZE)
        var cell = FloatArray(STATE_SIZE)
        // The first decoder call sees BLANK as the previous token.
        var previous = BLANK
        var symbols = 0

        var time = 0
        while (time < encoded.frames) {
            for (channel in 0 until encoded.width) {
                // Reads one column of the [width][stride] layout: with stride 100, channel 2 at
                // time 5 is index 205.
                frame[channel] = encoded.vectors[encoded.stride * channel + time]
            }
            val inputs = mapOf(
                "encoder_outputs" to floats(frame, 1, encoded.width.toLong(), 1),
                "targets" to OnnxTensor.createTensor(environment, IntBuffer.wrap(intArrayOf(previous)), longArrayOf(1, 1)),
                "target_length" to OnnxTensor.createTensor(environment, IntBuffer.wrap(intArrayOf(1)), longArrayOf(1)),
                "input_states_1" to floats(hidden, 2, 1, 640),
                "input_states_2" to floats(cell, 2, 1, 640),
            )
            try {
                decoder.run(inputs, options).use { out ->
                    val scores = out.tensor("outputs").floatBuffer.toArray()
                    // The first VOCAB scores cover tokens 0..BLANK; the next DURATIONS scores give
                    // a skip of 0..4 frames once VOCAB is subtracted.
                    val token = argmax(scores, 0, VOCAB)
                    val duration = argmax(scores, VOCAB, VOCAB + DURATIONS) - VOCAB
                    if (token != BLANK) {
                        // Ids with no vocabulary entry and entries wrapped in angle brackets add
                        // nothing to the text.
                        text.append(vocabulary[token].orEmpty().takeUnless { it.startsWith("<") && it.endsWith(">") } ?: "")
                        previous = token
                        // The state and the previous token advance only when a non-blank token is
                        // emitted, so after a blank the next call reuses them on a new frame.
                        hidden = out.tensor("output_states_1").floatBuffer.toArray()
                        cell = out.tensor("output_states_2").floatBuffer.toArray()
                        symbols++
                    }
                    // Högst MAX_SYMBOLS_PER_FRAME symboler per ruta, annars kan modellen fastna på samma ruta.
                    if (duration > 0 || token == BLANK || symbols >= MAX_SYMBOLS_PER_FRAME) {
                        // A non-blank token with duration 0 stays on this frame and raises
                        // symbols, and the tenth such token forces a step of 1. A blank with
                        // duration 0 also steps 1, while a duration of 3 skips three frames.
                        time += maxOf(1, duration)
                        symbols = 0
                    }
                }
            } finally {
                // Closes every tensor built for this step, even when run throws.
                inputs.values.forEach(OnnxTensor::close)
            }
        }
        // Turns each '▁' in the joined pieces into a space and trims the ends.
        return text.toString().replace('▁', ' ').trim()
    }

    @Throws(OrtException::class)
    override fun close() {
        for (session in sessions) {
            session.close()
        }
    }

    /** Kodarutdata lagrat [width][stride]; frames är antalet giltiga rutor. */
    private class Encoded(
        val vectors: FloatArray,
        val width: Int,
        val stride: Int,
        val frames: Int,
    )

    companion object {
        private const val BLANK = 8192
        private const val VOCAB = 8193
        private const val DURATIONS = 5
        private const val STATE_SIZE = 1280
        private const val MAX_SYMBOLS_PER_FRAME = 10

        private fun floats(values: FloatArray, vararg shape: Long): OnnxTensor =
            OnnxTensor.createTensor(environment, FloatBuffer.wrap(values), shape)

        private fun FloatBuffer.toArray(): FloatArray {
            val array = FloatArray(remaining())
            get(array)
            return array
        }

        /**
         * Splits each line at its last space, so the text part may itself contain spaces. Lines
         * with no space, or with only a leading one, are skipped. An id that is not a number, or
         * that falls outside 0 until VOCAB, throws.
         */
        fun parseVocabulary(text: String): Array<String?> {
            val vocabulary = arrayOfNulls<String>(VOCAB)
            for (line in text.lineSequence()) {
                val split = line.lastIndexOf(' ')
                if (split > 0) {
                    val id = line.substring(split + 1).toInt()
                    vocabulary[id] = line.substring(0, split)
                }
            }
            return vocabulary
        }
    }
}
