/*
 * Plain JUnit checks of the speech rules that need no activity: variant choice by memory, the
 * speech verdicts, ModelStore's download and cleanup failures, and turning token ids into text.
 */
package se.dorrolio.app.test.speech

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import se.dorrolio.app.test.spoken
import java.io.File
import java.security.MessageDigest

class RulesTest {
    @get:Rule val temporary = TemporaryFolder()

    @Test
    fun variantsFollowMemoryAndArchitecture() {
        // 8192 MB with true offers every variant; 3400 MB leaves COMPACT and LIGHT, and false
        // leaves only LIGHT.
        assertEquals(Variant.entries, Variant.choices(8192, true))
        assertEquals(listOf(Variant.COMPACT, Variant.LIGHT), Variant.choices(3400, true))
        assertEquals(listOf(Variant.LIGHT), Variant.choices(8192, false))
        assertEquals(Variant.STANDARD, Variant.recommended(7000, true))
        assertEquals(Variant.COMPACT, Variant.recommended(6000, true))
        assertEquals(Variant.LIGHT, Variant.recommended(3000, true))
    }

    @Test
    fun judgeTellsSpeechFromSilenceAndABurst() {
        fun floats(samples: ShortArray) = FloatArray(samples.size) { samples[it] / 32768f }
        // One second of speech then one of zeros is usable; two seconds of zeros hold no speech.
        assertEquals(SpeechActivity.Verdict.USABLE, SpeechActivity.judge(floats(spoken(1.0)) + FloatArray(16000)))
        assertEquals(SpeechActivity.Verdict.NO_SPEECH, SpeechActivity.judge(FloatArray(32000)))
        // Samples 320 to 3200 of a quarter second of speech keep 2880 samples, 0.18 s at 16 kHz.
        assertEquals(SpeechActivity.Verdict.UNCLEAR, SpeechActivity.judge(floats(spoken(0.25)).copyOfRange(320, 3200)))
        val levels = SpeechActivity.levels(floats(spoken(1.0)) + FloatArray(16000))
        // The levels end with one second of silence, so 500 falls inside it and 1500 past it.
        assertTrue(SpeechActivity.shouldEnd(levels, 500))
        assertFalse(SpeechActivity.shouldEnd(levels, 1500))
    }

    private val content = ByteArray(1000) { it.toByte() }
    private val model = ModelFile("a.bin", "repo", "main", "a.bin", 1000, sha(content))

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * A download that succeeds gives null here, and the cast then throws, so the test fails rather
     * than passes.
     */
    private fun problem(store: ModelStore, files: List<ModelFile> = listOf(model)) =
        runCatching { store.download(files) {} }.exceptionOrNull().let { (it as ModelException).problem }

    @Test
    fun storeRestartsAfterA200ToARangeAndChecksLengthAndDigest() {
        val folder = temporary.root
        File(folder, "a.bin.part").writeBytes(ByteArray(300) { 9 })
        val asked = mutableListOf<Long>()
        // The answer holds the whole file from byte 0 although byte 300 was asked for, and the
        // result must still equal content exactly.
        ModelStore(folder) { _, offset -> asked += offset; Remote(false, content.inputStream()) }.download(listOf(model)) {}
        assertEquals(listOf(300L), asked)
        assertTrue(content.contentEquals(File(folder, "a.bin").readBytes()))

        // 999 bytes counts as a network problem, 1001 bytes as corrupt.
        assertEquals("network", problem(ModelStore(folder) { _, _ -> Remote(false, content.copyOf(999).inputStream()) }, listOf(ModelFile("b.bin", "r", "m", "b.bin", 1000, model.sha256))))
        assertEquals("corrupt", problem(ModelStore(folder) { _, _ -> Remote(false, (content + 1).inputStream()) }, listOf(ModelFile("c.bin", "r", "m", "c.bin", 1000, model.sha256))))
        val wrong = ModelFile("d.bin", "r", "m", "d.bin", 1000, sha(ByteArray(1)))
        // The right length with a digest of other bytes is corrupt too, and its .part is removed.
        assertEquals("corrupt", problem(ModelStore(folder) { _, _ -> Remote(false, content.inputStream()) }, listOf(wrong)))
        assertFalse(File(folder, "d.bin.part").exists())
        // With no free bytes the store fails with storage before any request; the fetch throws if
        // called.
        assertEquals("storage", problem(ModelStore(folder, freeBytes = { 0 }) { _, _ -> error("no call") }, listOf(wrong)))
    }

    @Test
    fun removeCorruptDeletesOnlyFilesThatFailTheirDigest() {
        val store = ModelStore(temporary.root)
        store.file(model).writeBytes(content)
        val bad = ModelFile("e.bin", "r", "m", "e.bin", 1000, model.sha256)
        store.file(bad).writeBytes(ByteArray(1000))
        val missing = ModelFile("f.bin", "r", "m", "f.bin", 1000, model.sha256)
        // true because e.bin failed its digest and was deleted; the missing f.bin is not counted,
        // as the second call shows.
        assertTrue(store.removeCorrupt(listOf(model, bad, missing)))
        assertTrue(store.file(model).exists())
        assertFalse(store.file(bad).exists())
        assertFalse(store.removeCorrupt(listOf(model, missing)))
    }

    @Test
    fun decodeTokensTurnsByteLevelPiecesIntoText() {
        // "Ġ" is a space and "Ã¥" the two bytes of "å".
        val vocabulary = mapOf(1 to "ĠgÃ¥r", 2 to "Ġhem", 3 to "!")
        // Only ids 1, 2 and 3 give text: 50258, 50359 and 50257 are at or above END, and 4 is not
        // in the vocabulary.
        assertEquals("går hem!", WhisperEngine.decodeTokens(listOf(50258, 1, 50359, 2, 4, 3, 50257), vocabulary))
    }
}
