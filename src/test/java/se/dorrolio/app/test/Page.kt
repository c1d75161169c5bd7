/*
 * Test harness that plays the web page's part: it starts MainActivity under Robolectric, posts
 * plugin calls to the bridge as the page's Capacitor script does, and reads back what the bridge
 * sends to the web view.
 */
package se.dorrolio.app.test

import android.Manifest
import android.app.ActivityManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWebView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class Page(memoryMb: Long = 8192, microphone: Boolean = true) {
    val activity: MainActivity
    val lifecycle = Robolectric.buildActivity(MainActivity::class.java)
    private var read = 0
    private var next = 0
    /** Every message from the bridge so far, in order. */
    val messages = mutableListOf<JSONObject>()

    init {
        // The device: a current WebView, a microphone, the given memory.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = memoryMb shl 20 })
        if (microphone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity = lifecycle.setup().get()
        listOf("state", "listening").forEach { call("DorrolioSpeech", "addListener", """{"eventName":"$it"}""", it) }
    }

    private val webView: WebView get() = activity.bridge.webView

    /** Posts a call as the page's script does and returns its callback id. */
    fun call(plugin: String, method: String, options: String = "{}", id: String = "call${next++}"): String {
        val message = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", JSONObject(options))
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return id
    }

    /**
     * Each recording hears the samples, then silence. With loop, it hears them over and over, as
     * someone who keeps talking; with realTime, at the pace of a real microphone.
     */
    fun hear(samples: ShortArray, loop: Boolean = false, realTime: Boolean = loop) {
        // Robolectric asks for the source at every read.
        val sources = java.util.WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record -> sources.getOrPut(record) { source(samples, loop, realTime) } }
    }

    private fun source(samples: ShortArray, loop: Boolean, realTime: Boolean): ShadowAudioRecord.AudioRecordSource {
        var at = 0
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                if (realTime) Thread.sleep(size / 16L)
                for (index in 0 until size) data[offset + index] = if (loop) samples[at++ % samples.size] else samples.getOrElse(at++) { 0 }
                return size
            }
        }
    }

    /** Runs the main looper and collects what the bridge has sent since the last look. */
    fun poll(): List<JSONObject> {
        shadowOf(Looper.getMainLooper()).idle()
        val scripts = Shadow.extract<RecordingWebView>(webView).scripts
        while (read < scripts.size) {
            val script = scripts[read++]
            if (script.startsWith(PREFIX)) messages += JSONObject(script.removePrefix(PREFIX).removeSuffix(")"))
        }
        return messages
    }

    /** Waits for the answer to a call. */
    fun answer(id: String, seconds: Long = 60): JSONObject = until(seconds) { poll().firstOrNull { it.getString("callbackId") == id } }

    /** The payloads of an event, oldest first. */
    fun events(name: String): List<JSONObject> = poll().filter { it.getString("callbackId") == name }.map { it.getJSONObject("data") }

    /** Waits for a "state" event that passes the test and returns it. */
    fun state(seconds: Long = 60, test: (JSONObject) -> Boolean): JSONObject =
        until(seconds) { events("state").lastOrNull()?.takeIf(test) }

    /** Calls a method and returns its answer's data. */
    fun result(plugin: String, method: String, options: String = "{}"): JSONObject =
        answer(call(plugin, method, options)).let { if (it.getBoolean("success")) it.optJSONObject("data") ?: JSONObject() else it.getJSONObject("error") }

    fun <T : Any> until(seconds: Long, found: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            found()?.let { return it }
            check(System.currentTimeMillis() < end) { "Nothing came: ${messages.takeLast(3)}" }
            Thread.sleep(20)
        }
    }

    private companion object {
        const val PREFIX = "window.Capacitor.fromNative("
    }
}

/** Voiced syllables, four a second, at the given pitch: a stand-in for a spoken word. */
fun spoken(seconds: Double, pitch: Double = 150.0) = ShortArray((seconds * 16000).toInt()) {
    val time = it / 16000.0
    val voice = sin(2 * PI * pitch * time) + 0.5 * sin(2 * PI * (600 + 300 * sin(2 * PI * time)) * time)
    (6000 * abs(sin(4 * PI * time)) * voice).toInt().toShort()
}

/** Keeps every script that the bridge hands to the web view. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Robolectric has no WebView provider, so the bridge's service worker client goes nowhere. */
@Implements(ServiceWorkerController::class)
class NoServiceWorkers {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
        }
    }
}
