/*
 * Reads text aloud as a Capacitor plugin using Android's TextToSpeech engine. Callers of available
 * wait in a queue until the engine's init callback marks it started. Each speak call is stored
 * under its callbackId, which also serves as the utterance id. The progress listener uses that id
 * to resolve the call when speech ends, is stopped or fails. Pausing or destroying the plugin
 * halts the engine and resolves every call still pending.
 */
package se.dorrolio.app.test

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// Uppläsning med systemets egen svenska röst.
@CapacitorPlugin(name = "DorrolioVoice")
class VoicePlugin : Plugin() {
    private var engine: TextToSpeech? = null
    /**
     * The init callback writes this flag and available reads it on another thread, so the write
     * must be visible across threads.
     */
    @Volatile private var started = false
    /**
     * Holds responses until the engine is ready. A copy-on-write list lets add run while the
     * callback iterates over it.
     */
    private val waiting = CopyOnWriteArrayList<() -> Unit>()
    // Återkopplingen från motorn kommer i en annan tråd.
    private val speaking = ConcurrentHashMap<String, PluginCall>()

    override fun load() {
        val tts = TextToSpeech(context) {
            // Motorn är redo: kör det som väntat på den.
            started = true
            // Only the one that removes a response runs it, here or in available, so each runs once.
            waiting.forEach { if (waiting.remove(it)) it() }
        }
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) = finish(utteranceId)
            // onStop also fires for utterances flushed by a later QUEUE_FLUSH speak, so earlier
            // calls get resolved there.
            override fun onStop(utteranceId: String, interrupted: Boolean) = finish(utteranceId)
            @Deprecated("Krävs av basklassen")
            override fun onError(utteranceId: String) = finish(utteranceId)
            override fun onError(utteranceId: String, errorCode: Int) = finish(utteranceId)
        })
        engine = tts
    }

    /**
     * remove returns null for an unknown or already finished id. Each call is therefore resolved
     * at most once, even if both stopSpeaking and onStop report it.
     */
    private fun finish(id: String) {
        speaking.remove(id)?.resolve()
    }

    // Den bästa installerade svenska rösten som inte kräver nätet.
    private fun hittaRost(): Voice? = runCatching {
        // An empty voice list or a throwing call gives null. If two voices tie on quality,
        // maxByOrNull keeps the first.
        engine?.voices.orEmpty()
            .filter { it.locale.language == "sv" && !it.isNetworkConnectionRequired }
            .filter { "notInstalled" !in it.features }
            .maxByOrNull { it.quality }
    }.getOrNull()

    @PluginMethod
    fun available(call: PluginCall) {
        val svar = { call.resolve(JSObject().put("available", hittaRost() != null)) }

        if (started) svar()
        else {
            waiting.add(svar)
            // Motorn kan ha blivit redo mellan kontrollen och add(); svara då direkt.
            if (started && waiting.remove(svar)) svar()
        }
    }

    @PluginMethod
    fun speak(call: PluginCall) {
        val rost = hittaRost()
        val text = call.getString("text")
        val tts = engine
        if (rost == null || text == null || tts == null) {
            call.resolve() // att inte tala är ett besked, inte ett fel
            return
        }
        // Anropet bokförs innan uppläsningen startar, så att återkopplingen hittar det.
        speaking[call.callbackId] = call
        tts.voice = rost
        // 0.9 is slightly slower than the normal rate of 1.0.
        tts.setSpeechRate(0.9f)
        val ok = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, call.callbackId) ==
            TextToSpeech.SUCCESS
        // A rejected speak produces no progress callback, so the call is resolved here.
        if (!ok) finish(call.callbackId)
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        stopSpeaking()
        call.resolve()
    }

    private fun stopSpeaking() {
        engine?.stop()
        // Besvara alla anrop som fortfarande väntar.
        speaking.keys.forEach { finish(it) }
    }

    /**
     * Leaving the app silences speech and resolves any calls still pending.
     */
    override fun handleOnPause() = stopSpeaking()

    override fun handleOnDestroy() {
        stopSpeaking()
        engine?.shutdown()
    }
}
