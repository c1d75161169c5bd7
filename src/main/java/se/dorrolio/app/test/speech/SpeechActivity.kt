/*
 * Detects speech in 16 kHz audio from per-frame RMS levels, using a threshold derived from the
 * recording's own quietest frames. segments finds loud runs and merges close ones; shouldEnd
 * measures the silence after the last run, and judge combines runs, nonzero samples, length and a
 * weaker scan into a verdict. Nothing is stored between calls.
 */
package se.dorrolio.app.test.speech

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Talaktivitetsdetektor baserad på energi (RMS per frame), med tre delar:
 *  1. percentiltröskel mot inspelningens eget bakgrundsbrus, med golv mot tyst rum
 *  2. luckfyllning: segment med kort lucka emellan slås samman
 *  3. svagaktivitetsbedömning
 */
object SpeechActivity {

    const val FRAME = 320               // 20 ms @ 16 kHz
    const val FRAME_MS = 20
    private const val NOISE_PERCENTILE = 0.1
    private const val OVER_NOISE = 3.0f
    private const val MIN_THRESHOLD = 0.008f
    private const val MAX_NOISE = 0.01f    // brusgolvets tak → tröskel högst 0.03

    private const val MIN_SPEECH_FRAMES = 3
    private const val MERGE_GAP_FRAMES = 6
    private const val MIN_DURATION_MS = 300
    // Golvet för svagaktivitetsbedömningen.
    private const val WEAK_RMS = 0.002f
    // Svagaktivitet = ihållande nivå (3 frames i följd) vid minst
    // WEAK_OVER_BACKGROUND × inspelningens brusgolv.
    private const val WEAK_OVER_BACKGROUND = 2.0f

    fun level(samples: FloatArray, start: Int): Float {
        var sum = 0.0
        for (idx in start until start + FRAME) sum += samples[idx] * samples[idx]
        return sqrt(sum / FRAME).toFloat()
    }

    /**
     * A trailing partial frame is dropped: 1000 samples give 3 frames.
     */
    fun levels(samples: FloatArray): List<Float> =
        (0 until samples.size / FRAME).map { level(samples, it * FRAME) }

    /** Brusgolvets percentil × OVER_NOISE, begränsad nedåt av MIN_THRESHOLD. */
    private fun threshold(levels: List<Float>): Float {
        if (levels.isEmpty()) return MIN_THRESHOLD
        val noise = levels.sorted()[(levels.size * NOISE_PERCENTILE).toInt()]
        // Noise is the 10th-percentile level; e.g. noise 0.002 gives 0.006, raised to 0.008, while
        // noise 0.05 is capped to 0.01, giving 0.03.
        return max(MIN_THRESHOLD, min(MAX_NOISE, noise) * OVER_NOISE)
    }

    /** Talat område i frame-index; luckor < MERGE_GAP_FRAMES slås samman. */
    fun segments(levels: List<Float>): List<IntRange> {
        val t = threshold(levels)
        val out = ArrayList<IntRange>()
        var seg = -1
        // Runs one step past the end as a quiet step, so a run reaching the last frame is still
        // closed.
        for (idx in 0..levels.size) {
            val loud = idx < levels.size && levels[idx] >= t
            if (loud && seg == -1) seg = idx
            if (!loud && seg != -1) {
                // Shorter runs are discarded.
                if (idx - seg >= MIN_SPEECH_FRAMES) {
                    val last = out.lastOrNull()
                    // seg - last.last - 1 counts the quiet frames between runs: after 2..<7, a run
                    // starting at 10 leaves 3 and widens the range to 2..<idx.
                    if (last != null && seg - last.last - 1 < MERGE_GAP_FRAMES) out[out.lastIndex] = last.first..<idx
                    else out.add(seg..<idx)
                }
                seg = -1
            }
        }
        return out
    }

    /** Röstslut = sista talade framen + hålltiden. */
    fun shouldEnd(levels: List<Float>, silenceHoldMs: Int): Boolean {
        val last = segments(levels).lastOrNull() ?: return false
        // Example: 50 frames with the last run ending at frame 39 leave 10 × 20 = 200 ms of
        // silence.
        return (levels.size - last.last - 1) * FRAME_MS >= silenceHoldMs
    }

    enum class Verdict { USABLE, NO_SPEECH, UNCLEAR }

    /**
     * Bedömning av en inspelning (16 kHz):
     *  • USABLE: signal finns, minst ett talsegment och minst MIN_DURATION_MS lång.
     *  • NO_SPEECH: inga talsegment och antingen helt tyst eller ingen svag aktivitet.
     *  • UNCLEAR: allt annat.
     */
    fun judge(samples: FloatArray): Verdict {
        val levels = levels(samples)
        val hasSample = samples.any { abs(it) > 0f }
        val hasSpeech = segments(levels).isNotEmpty()
        // 4800 samples at 16 kHz are exactly 300 ms; a shorter recording with a run ends as
        // UNCLEAR, since NO_SPEECH needs no runs.
        if (hasSample && hasSpeech && samples.size * 1000L / SAMPLE_RATE >= MIN_DURATION_MS) return Verdict.USABLE
        if (!hasSpeech && (!hasSample || !hasWeakActivity(levels))) return Verdict.NO_SPEECH
        return Verdict.UNCLEAR
    }

    /** Svagaktivitet: MIN_SPEECH_FRAMES konsekutiva frames på minst
     *  max(WEAK_RMS, brusgolv × WEAK_OVER_BACKGROUND). */
    private fun hasWeakActivity(levels: List<Float>): Boolean {
        val sorted = levels.sorted()
        // The 20th percentile is used here, unlike threshold's 10th; an empty list gives 0f, so
        // WEAK_RMS applies.
        val noise = sorted.getOrNull((levels.size * 0.2).toInt()) ?: 0f
        val threshold = max(WEAK_RMS, noise * WEAK_OVER_BACKGROUND)
        for (i in MIN_SPEECH_FRAMES - 1 until levels.size) {
            // Checks the window of frames i-2..i.
            if ((i - MIN_SPEECH_FRAMES + 1..i).all { levels[it] >= threshold }) return true
        }
        return false
    }
}
