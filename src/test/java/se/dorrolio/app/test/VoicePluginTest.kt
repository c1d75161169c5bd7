/*
 * Drives the DorrolioVoice plugin through Page and plays the text to speech engine by hand: its
 * init, its voices and the end of each utterance, all reached through the engine's shadow.
 */
package se.dorrolio.app.test

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoicePluginTest {
    /**
     * Read only after Page() has started the activity, since it returns the last TextToSpeech
     * created.
     */
    private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun swedish(name: String, quality: Int, network: Boolean = false) =
        Voice(name, Locale("sv", "SE"), quality, Voice.LATENCY_NORMAL, network, emptySet())

    @Test
    fun availableWaitsForTheEngineAndLooksForAnOfflineSwedishVoice() {
        val page = Page()
        val id = page.call("DorrolioVoice", "available")
        // Gives an early answer 200 ms to arrive; none may come before onInit reports success.
        Thread.sleep(200)
        assertFalse(page.poll().any { it.getString("callbackId") == id })
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertFalse(page.answer(id).getJSONObject("data").getBoolean("available"))
        // A network voice does not count, whatever its quality.
        ShadowTextToSpeech.addVoice(swedish("sv-net", Voice.QUALITY_VERY_HIGH, network = true))
        assertFalse(page.result("DorrolioVoice", "available").getBoolean("available"))
        ShadowTextToSpeech.addVoice(swedish("sv-local", Voice.QUALITY_NORMAL))
        assertTrue(page.result("DorrolioVoice", "available").getBoolean("available"))
    }

    @Test
    fun speakReadsTheTextWithTheBestVoiceAndResolvesWhenDone() {
        // Voices are added before Page() so the engine already lists them when the plugin looks.
        ShadowTextToSpeech.addVoice(swedish("sv-low", Voice.QUALITY_LOW))
        ShadowTextToSpeech.addVoice(swedish("sv-high", Voice.QUALITY_HIGH))
        val page = Page()
        // No text: an answer, and nothing said.
        page.result("DorrolioVoice", "speak")
        assertTrue(engine().spokenTextList.isEmpty())
        val id = page.call("DorrolioVoice", "speak", """{"text":"Hej då"}""")
        // The text reaches the engine only after the bridge has handled the call, so the test
        // polls for it.
        page.until(10) { engine().lastSpokenText }
        assertEquals("Hej då", engine().lastSpokenText)
        // Of the two Swedish voices the higher quality one is chosen.
        assertEquals("sv-high", engine().currentVoice.name)
        // The call's callback id serves as the utterance id, so onDone for it resolves that call.
        engine().utteranceProgressListener.onDone(id)
        page.answer(id)
    }

    @Test
    fun stopAndPauseResolvePendingSpeech() {
        ShadowTextToSpeech.addVoice(swedish("sv", Voice.QUALITY_NORMAL))
        val page = Page()
        var id = page.call("DorrolioVoice", "speak", """{"text":"Ett"}""")
        page.until(10) { engine().lastSpokenText }
        page.result("DorrolioVoice", "stop")
        page.answer(id)
        assertTrue(engine().isStopped)
        id = page.call("DorrolioVoice", "speak", """{"text":"Två"}""")
        // takeIf skips the earlier "Ett", so the wait ends only once "Två" is spoken.
        page.until(10) { engine().lastSpokenText?.takeIf { it == "Två" } }
        // Pausing the activity resolves the pending speak as stop did.
        page.lifecycle.pause()
        page.answer(id)
    }
}
