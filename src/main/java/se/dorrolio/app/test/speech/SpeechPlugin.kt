/*
 * Connects a web layer to an on-device speech engine by handing each plugin method to a
 * SpeechController created in load. The controller reports changes through publish, which sends a
 * state snapshot as a "state" event and keeps the screen on while downloading. Listening first
 * checks microphone access and then runs on its own thread. Lifecycle and memory callbacks abort
 * listening on pause, prepare again on resume once requested, and release the model under memory
 * pressure.
 */
package se.dorrolio.app.test.speech

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.view.WindowManager
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Igenkänningsmotorn.
 */
@CapacitorPlugin(
    name = "DorrolioSpeech",
    permissions = [Permission(strings = [Manifest.permission.RECORD_AUDIO], alias = "microphone")],
)
class SpeechPlugin : Plugin(), ComponentCallbacks2 {
    /**
     * Created in load; every method below assumes load has already run.
     */
    private lateinit var controller: SpeechController

    // Om motorn ska göras i ordning igen när appen återupptas.
    private var wanted = false

    override fun load() {
        // publish is the controller's change callback; registration uses the application context,
        // matching the unregister in handleOnDestroy.
        controller = SpeechController(context.applicationContext, onChange = this::publish)
        context.applicationContext.registerComponentCallbacks(this)
    }

    /** Meddelar pusselbitarna och håller skärmen tänd under en hämtning. */
    private fun publish() {
        notifyListeners(Events.STATE, state())
        // Status is read before switching threads, so the flag follows the status at the moment of
        // this notification.
        val downloading = controller.status == "downloading"
        // Window flags are changed on the main thread; with no activity attached nothing happens.
        bridge.executeOnMainThread {
            if (downloading) {
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    // Storlekar sänds i megabyte, avrundade.

    private fun state(): JSObject {
        val current = controller.selected
        // Falls back to the selected variant when nothing is loaded; if a different variant is
        // loaded, its label gets the "(reserv)" suffix below.
        val ready = controller.loaded ?: current
        val variants = JSArray()
        controller.choices.forEach {
            variants.put(
                JSObject()
                    .put("id", it.id)
                    .put("label", it.label)
                    .put("downloadMb", megabytes(it.bytes))
                    .put("recommended", it == controller.recommended)
                    .put("selected", it == current),
            )
        }
        // downloadMb here is the selected variant's size, even when another variant is the one
        // loaded.
        val details = JSObject()
            .put("variant", if (ready == current) ready.label else "${ready.label} (reserv)")
            .put("model", ready.model)
            .put("downloadMb", megabytes(current.bytes))
            .put("installedMb", megabytes(controller.store.installedBytes()))
            .put("freeMb", megabytes(context.filesDir.usableSpace))
            .put("memoryMb", controller.memoryMb)
            .put("choices", variants)
        return JSObject()
            .put("status", controller.status)
            .put("percent", controller.percent ?: JSONObject.NULL)
            .put("problem", controller.problem ?: JSONObject.NULL)
            .put("details", details)
    }

    /**
     * Rounds to the nearest megabyte, half up: 1_499_999 bytes gives 1, 1_500_000 gives 2.
     */
    private fun megabytes(bytes: Long): Long = (bytes + 500_000) / 1_000_000

    @PluginMethod
    fun getState(call: PluginCall) {
        call.resolve(state())
    }

    @PluginMethod
    fun prepare(call: PluginCall) {
        // Marks the engine as wanted so handleOnResume prepares it again.
        wanted = true
        controller.prepare()
        call.resolve()
    }

    @PluginMethod
    fun download(call: PluginCall) {
        wanted = true
        controller.download(call.getString("variant"))
        // Resolves at once, without waiting for the download to finish.
        call.resolve()
    }

    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        controller.cancelDownload()
        call.resolve()
    }

    @PluginMethod
    fun removeModels(call: PluginCall) {
        // Resolves only when the controller invokes the completion callback.
        controller.removeModels { call.resolve() }
    }

    @PluginMethod
    fun listen(call: PluginCall) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // Rätten frågas bara när den behövs.
            requestPermissionForAlias("microphone", call, "afterPermission")
            return
        }
        record(call)
    }

    @PermissionCallback
    fun afterPermission(call: PluginCall) {
        val granted = getPermissionState("microphone") == PermissionState.GRANTED
        // Resolves without recording: kind is "aborted" when access was granted and "denied" when
        // it was refused.
        call.resolve(JSObject().put("kind", if (granted) "aborted" else "denied"))
    }

    private fun record(call: PluginCall) {
        // listen blocks until it has a result, so it runs off the calling thread and the call is
        // resolved from there.
        thread(name = "dorrolio-listen") {
            val result = controller.listen {
                // Emits a "listening" event each time the controller invokes this callback.
                notifyListeners(Events.LISTENING, JSObject())
            }
            val payload = JSObject().put("kind", result.kind)
            // text is added only when the result carries one.
            result.text?.let { payload.put("text", it) }
            call.resolve(payload)
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        controller.stop()
        call.resolve()
    }

    @PluginMethod
    fun abort(call: PluginCall) {
        controller.abort()
        call.resolve()
    }

    // Mikrofonen släpps när appen pausas.
    override fun handleOnPause() {
        controller.abort()
    }

    // Gör motorn i ordning igen om den har begärts tidigare.
    override fun handleOnResume() {
        if (wanted) controller.prepare()
    }

    override fun handleOnDestroy() {
        context.applicationContext.unregisterComponentCallbacks(this)
        controller.close()
    }

    // Släpper modellen vid minnesbrist.
    override fun onTrimMemory(level: Int) {
        // Releases at the critical running level or at any level from background upward; other
        // levels keep the model.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            controller.release()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    @Deprecated("Krävs av gränssnittet")
    override fun onLowMemory() {
        controller.release()
    }
}

/**
 * Event names passed to notifyListeners.
 */
private object Events {
    const val STATE = "state"
    const val LISTENING = "listening"
}
