/*
 * The start command (see the README): launches MainActivity under Robolectric as Android does, plays
 * the web page's part with the calls in a file, one a line, and prints every answer and event that
 * the bridge sends back. "Plugin method {options}" waits for its answer, a trailing "&" does not;
 * "wait STATUS" waits for a "state" event with that status, "wait" alone for every answer, and
 * "sleep MS" lets the app run; "pause", "resume", "trim" and "destroy" reach the activity and the
 * plugins as Android would. It plays the device too: the microphone hears -Dwav (16 kHz mono, 16
 * bits) in real time, and with -Dmicrophone=denied the person refuses it when asked; the text to speech
 * engine starts with one Swedish voice and finishes what a waiting speak call says;
 * -Dmodels=standard|compact|light installs that variant's stand-in models; the hub stand-in serves
 * the stand-ins of every model file. Left out of the default test run.
 */
package se.dorrolio.app.test

import android.content.ComponentCallbacks2
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowTextToSpeech
import se.dorrolio.app.test.speech.Variant
import stubs.Hub
import stubs.StandInModels
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartCommand {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Variant.of(System.getProperty("models"))?.let { StandInModels.install(File(app.noBackupFilesDir, "models"), it.files) }
        val hubFolder = File(app.cacheDir, "hub")
        Variant.entries.flatMap { it.files }.distinct().forEach { StandInModels.write(it, File(hubFolder, URI(it.url).path)) }
        ShadowTextToSpeech.addVoice(Voice("sv-se", Locale("sv", "SE"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        Hub(hubFolder, URI(System.getProperty("dorrolio.hub")).port).use {
            val page = Page(microphone = System.getProperty("microphone") != "denied")
            val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            speech.onInitListener.onInit(TextToSpeech.SUCCESS)
            System.getProperty("wav")?.let { page.hear(wav(File(it)), realTime = true) }
            var shown = 0
            fun show() = page.poll().drop(shown).forEach { shown++; println("<- " + describe(it)) }
            val calls = mutableListOf<String>()
            var refused: ShadowActivity.PermissionsRequest? = null
            for (line in File(System.getProperty("calls")).readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                show()
                println("-> $line")
                val words = line.removeSuffix("&").trim().split(" ", limit = 3)
                when (words[0]) {
                    "pause" -> page.lifecycle.pause()
                    "resume" -> page.lifecycle.resume()
                    "trim" -> app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
                    "destroy" -> page.lifecycle.destroy()
                    "sleep" -> Thread.sleep(words[1].toLong())
                    "wait" -> if (words.size > 1) page.state(300) { it.getString("status") == words[1] } else answered(page, calls)
                    else -> {
                        var said = speech.spokenTextList.size
                        val id = page.call(words[0], words[1], words.getOrElse(2) { "{}" })
                        calls += id
                        if (!line.endsWith("&")) page.until(300) {
                            if (speech.spokenTextList.size > said) {
                                said = speech.spokenTextList.size
                                println("   (the device says: ${speech.lastSpokenText})")
                                speech.utteranceProgressListener.onDone(id)
                            }
                            val request = shadowOf(page.activity).lastRequestedPermission
                            if (request != null && request !== refused) {
                                refused = request
                                println("   (the person refuses the microphone)")
                                page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(1) { PackageManager.PERMISSION_DENIED })
                            }
                            page.poll().firstOrNull { it.getString("callbackId") == id }
                        }
                    }
                }
            }
            answered(page, calls)
            show()
        }
    }

    private fun answered(page: Page, calls: List<String>) =
        page.until(300) { calls.all { id -> page.poll().any { it.getString("callbackId") == id } }.takeIf { it } }

    private fun describe(message: JSONObject): String = when {
        message.optBoolean("save") -> "event ${message.getString("callbackId")}: ${message.opt("data")}"
        message.getBoolean("success") -> "${message.getString("pluginId")}.${message.getString("methodName")}: ${message.opt("data") ?: "{}"}"
        else -> "${message.getString("pluginId")}.${message.getString("methodName")} rejected: ${message.opt("error")}"
    }

    /** The samples of a 16-bit PCM WAV file's data chunk. */
    private fun wav(file: File): ShortArray {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        while (String(bytes.array(), at, 4) != "data") at += 8 + bytes.getInt(at + 4)
        val data = ByteBuffer.wrap(bytes.array(), at + 8, bytes.getInt(at + 4)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(data.remaining()).also { data.get(it) }
    }
}
