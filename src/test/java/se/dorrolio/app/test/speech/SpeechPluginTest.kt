/*
 * Exercises the DorrolioSpeech plugin end to end under Robolectric: models are installed straight
 * into the models folder or served by a Hub on the dorrolio.hub port, the microphone hears
 * generated speech through Page, and each test drives calls and waits on state events and answers.
 * The hub can hold or cut a download at a given byte, which the tests use to catch a download in
 * progress or leave a .part behind.
 */
package se.dorrolio.app.test.speech

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.dorrolio.app.test.Page
import se.dorrolio.app.test.spoken
import stubs.Hub
import stubs.StandInModels
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SpeechPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Where the plugin keeps its models; tests install into it and check that it is emptied.
     */
    private val models = File(app.noBackupFilesDir, "models")
    private val hubFolder = File(app.cacheDir, "hub")
    /**
     * Kept so closeHub can close it, since every hub takes the same dorrolio.hub port.
     */
    private var hub: Hub? = null

    @After
    fun closeHub() {
        hub?.close()
    }

    private fun serve(files: List<ModelFile>): Hub {
        // Each file lies under its URL's path in the hub folder.
        files.forEach { StandInModels.write(it, File(hubFolder, URI(it.url).path)) }
        return Hub(hubFolder, URI(System.getProperty("dorrolio.hub")).port).also { hub = it }
    }

    /**
     * Waits for the latest state event to say ready.
     */
    private fun Page.ready(): JSONObject = state { it.getString("status") == "ready" }

    /** A page whose LIGHT engine is ready and whose microphone hears someone who keeps talking. */
    private fun talking(memoryMb: Long = 8192): Page {
        StandInModels.install(models, Variant.LIGHT.files)
        val page = Page(memoryMb = memoryMb)
        page.call("DorrolioSpeech", "prepare")
        page.ready()
        // hear comes after ready and loops one second of speech, so a recording never runs out of
        // voice.
        page.hear(spoken(1.0), loop = true)
        return page
    }

    /** Calls listen and waits until the recording has begun. */
    private fun Page.listening(): String {
        // Counts earlier listening events so that only one from this call ends the wait.
        val before = events("listening").size
        val id = call("DorrolioSpeech", "listen")
        until(10) { events("listening").getOrNull(before) }
        return id
    }

    /** A page whose download of the variant the hub holds at the given byte, once it has begun. */
    private fun heldDownload(variant: Variant, at: Long): Page {
        // hold stops the hub at that byte; waiting for a percent above 0 ensures the download has
        // begun before the test acts.
        serve(variant.files).hold(at)
        val page = Page()
        page.call("DorrolioSpeech", "download", """{"variant":"${variant.id}"}""")
        page.state { it.optInt("percent", 0) > 0 }
        return page
    }

    @Test
    fun getStateOffersTheVariantsThatFitTheDevice() {
        // At 4000 MB the plugin suggests Kompakt and offers only compact and light, the
        // recommended one first.
        val details = Page(memoryMb = 4000).result("DorrolioSpeech", "getState").getJSONObject("details")
        assertEquals("Kompakt", details.getString("variant"))
        assertEquals(4000, details.getLong("memoryMb"))
        val choices = details.getJSONArray("choices")
        assertEquals(listOf("compact", "light"), (0 until choices.length()).map { choices.getJSONObject(it).getString("id") })
        assertTrue(choices.getJSONObject(0).getBoolean("recommended"))
        assertEquals(653, choices.getJSONObject(0).getLong("downloadMb"))
    }

    @Test
    fun prepareLoadsTheInstalledVariant() {
        StandInModels.install(models, Variant.STANDARD.files + Variant.COMPACT.files)
        for ((memory, label) in listOf(8192L to "Standard", 4000L to "Kompakt", 2000L to "Enkel")) {
            val page = Page(memoryMb = memory)
            // Files for STANDARD and COMPACT are present, so getState starts at preparing rather
            // than needs-download.
            assertEquals("preparing", page.result("DorrolioSpeech", "getState").getString("status"))
            page.call("DorrolioSpeech", "prepare")
            assertEquals(label, page.ready().getJSONObject("details").getString("variant"))
            // Each Page is taken down fully before the next is built.
            page.lifecycle.pause().stop().destroy()
        }
    }

    @Test
    fun prepareFallsBackToLightWhenMemoryRunsLow() {
        StandInModels.install(models, Variant.STANDARD.files)
        val page = Page()
        // lowMemory is set after the page starts and before prepare, and the fallback label shows
        // it.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8192L shl 20; lowMemory = true })
        page.call("DorrolioSpeech", "prepare")
        assertEquals("Enkel (reserv)", page.ready().getJSONObject("details").getString("variant"))
    }

    @Test
    fun listenTurnsSpeechIntoTextWithEachEngine() {
        StandInModels.install(models, Variant.STANDARD.files)
        // Only STANDARD is installed, and the same steps run once per memory size.
        for (memory in listOf(8192L, 2000L)) {
            val page = Page(memoryMb = memory)
            page.call("DorrolioSpeech", "prepare")
            page.ready()
            // Hears 1.2 s of speech, then silence, which lets listen answer without a stop.
            page.hear(spoken(1.2))
            val heard = page.result("DorrolioSpeech", "listen")
            assertEquals("text", heard.getString("kind"))
            assertTrue(heard.getString("text").isNotBlank())
            // One listen so far, one listening event.
            assertEquals(1, page.events("listening").size)
            // Other audio, other text.
            page.hear(spoken(2.0, pitch = 240.0))
            // Longer speech at a higher pitch must give different text.
            assertNotEquals(heard.getString("text"), page.result("DorrolioSpeech", "listen").getString("text"))
            page.lifecycle.pause().stop().destroy()
        }
    }

    @Test
    fun listenHearsNoSpeechInSilence() {
        StandInModels.install(models, Variant.LIGHT.files)
        val page = Page()
        page.call("DorrolioSpeech", "prepare")
        page.ready()
        // No samples: every read gets silence.
        page.hear(ShortArray(0))
        assertEquals("no-speech", page.result("DorrolioSpeech", "listen").getString("kind"))
    }

    @Test
    fun listenAsksForTheMicrophoneAndAnswersDenied() {
        val page = Page(microphone = false)
        val id = page.call("DorrolioSpeech", "listen")
        // Without the grant, listen asks for RECORD_AUDIO; the test answers the request itself.
        val request = page.until(10) { shadowOf(page.activity).lastRequestedPermission }
        assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("denied", page.answer(id).getJSONObject("data").getString("kind"))
    }

    @Test
    fun stopEndsTheRecordingAndAbortDropsIt() {
        // 2000 MB and endless speech, so only stop or abort ends the recording.
        val page = talking(memoryMb = 2000)
        var id = page.listening()
        page.result("DorrolioSpeech", "stop")
        assertEquals("text", page.answer(id).getJSONObject("data").getString("kind"))
        id = page.listening()
        page.result("DorrolioSpeech", "abort")
        assertEquals("aborted", page.answer(id).getJSONObject("data").getString("kind"))
    }

    @Test
    fun downloadShowsProgressAndEndsCorruptForAWrongDigest() {
        // The served files do not match their listed digests, so the download ends as corrupt.
        serve(Variant.LIGHT.files)
        val page = Page()
        page.call("DorrolioSpeech", "download", """{"variant":"light"}""")
        val end = page.state { it.getString("status") == "needs-download" && !it.isNull("problem") }
        assertEquals("corrupt", end.getString("problem"))
        // Percents from the state events start at 0, end above 0 and never go down.
        val percents = page.events("state").filter { !it.isNull("percent") }.map { it.getInt("percent") }
        assertEquals(0, percents.first())
        assertTrue(percents.last() > 0)
        assertEquals(percents.sorted(), percents)
        // The chosen variant is saved even though the download failed.
        assertEquals("light", app.getSharedPreferences("dorrolio.speech", Context.MODE_PRIVATE).getString("selected", null))
        // The bad file goes, .part and all.
        assertEquals(emptyList<String>(), models.list()!!.toList())
    }

    @Test
    fun downloadResumesFromThePartAfterACut() {
        val hub = serve(Variant.LIGHT.files)
        // The hub breaks the first transfer after 1,000,000 bytes.
        hub.cut(1_000_000)
        val page = Page()
        page.call("DorrolioSpeech", "download", """{"variant":"light"}""")
        // The cut ends the first attempt as a network problem.
        assertEquals("network", page.state { !it.isNull("problem") }.getString("problem"))
        val part = File(models, "${Files.WHISPER_ENCODER.name}.part")
        assertEquals(1_000_000, part.length())
        page.call("DorrolioSpeech", "download", """{"variant":"light"}""")
        // The second attempt gets the rest, but the files still fail their digests.
        assertEquals("corrupt", page.state { it.optString("problem") == "corrupt" }.getString("problem"))
        // The first request has no range and the second resumes at the part's length.
        assertEquals(listOf(null, "bytes=1000000-"), hub.ranges.take(2))
    }

    @Test
    fun downloadAnswersNetworkForAMissingFileOrNoHub() {
        serve(emptyList())
        val page = Page()
        page.call("DorrolioSpeech", "download", """{"variant":"light"}""")
        // The failed download publishes its problem, then the prepare() that it queues publishes it again.
        val failures = { page.events("state").filter { !it.isNull("problem") } }
        // getOrNull(1) waits for the second of those two events.
        assertEquals("network", page.until(10) { failures().getOrNull(1) }.getString("problem"))
        hub!!.close()
        page.call("DorrolioSpeech", "download", """{"variant":"light"}""")
        // With the hub closed, the third problem event is network too.
        assertEquals("network", page.until(10) { failures().getOrNull(2) }.getString("problem"))
    }

    @Test
    fun cancelDownloadEndsItAsCancelled() {
        // Held 5,000,000 bytes in, so the cancel arrives mid-download.
        val page = heldDownload(Variant.LIGHT, 5_000_000)
        page.result("DorrolioSpeech", "cancelDownload")
        // Released so the held transfer can go on and notice the cancel.
        hub!!.release()
        assertEquals("cancelled", page.state { !it.isNull("problem") }.getString("problem"))
        // The .part stays for a resume.
        assertTrue(File(models, "${Files.WHISPER_ENCODER.name}.part").length() > 0)
    }

    @Test
    fun leavingTheScreenDuringADownloadEndsItWithoutACrash() {
        val page = heldDownload(Variant.LIGHT, 5_000_000)
        // The downloader is the thread with ModelStore on its stack.
        val downloader = Thread.getAllStackTraces().entries
            .first { (_, calls) -> calls.any { it.className.startsWith(ModelStore::class.java.name) } }.key
        val crashes = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Any uncaught exception on any thread lands in crashes instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // A removal waits behind the download too; calls run in order, so it is queued once
            // getState answers.
            page.call("DorrolioSpeech", "removeModels")
            page.result("DorrolioSpeech", "getState")
            page.lifecycle.pause().stop().destroy()
            hub!!.release()
            // Lets the downloader finish, for at most 10 s, before crashes is checked.
            downloader.join(10_000)
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun removeModelsWaitsForTheDownloadAndDeletesEverything() {
        StandInModels.install(models, Variant.LIGHT.files)
        val page = heldDownload(Variant.COMPACT, 1_000_000)
        val id = page.call("DorrolioSpeech", "removeModels")
        // While the hub holds the download, removeModels gets no answer within 200 ms.
        Thread.sleep(200)
        assertFalse(page.poll().any { it.getString("callbackId") == id })
        hub!!.release()
        page.answer(id)
        // The folder ends empty, including the LIGHT files installed before.
        assertEquals(emptyList<String>(), models.list()!!.toList())
        val state = page.result("DorrolioSpeech", "getState")
        assertEquals("needs-download", state.getString("status"))
        // No problem is left over from the download that the removal waited for.
        assertTrue(state.isNull("problem"))
    }

    @Test
    fun pauseAbortsListeningAndResumePreparesAgain() {
        val page = talking()
        val id = page.listening()
        page.lifecycle.pause()
        // Pausing ends the recording as aborted.
        assertEquals("aborted", page.answer(id).getJSONObject("data").getString("kind"))
        // Memory pressure releases the model; resume loads it again.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        // The trim shows up as a preparing state event.
        page.state { it.getString("status") == "preparing" }
        page.lifecycle.resume()
        page.ready()
    }

    @Test
    fun destroyClosesTheControllerAndAbortsListening() {
        val page = talking()
        page.listening()
        page.lifecycle.destroy()
        // The recording ends at once instead of running on to its 15 s cap; the web view that
        // would show the answer is gone.
        page.until(5) { Thread.getAllStackTraces().keys.none { it.name == "dorrolio-listen" }.takeIf { it } }
    }

    @Test
    fun aVariantLeftActiveIsMarkedCrashedAndSkipped() {
        StandInModels.install(models, Variant.STANDARD.files)
        val prefs = app.getSharedPreferences("dorrolio.speech", Context.MODE_PRIVATE)
        // A variant is still marked active when the page starts.
        prefs.edit().putString("active", "standard").commit()
        val page = Page()
        // Starting the page moves the mark to crashed.
        assertEquals("standard", prefs.getString("crashed", null))
        page.call("DorrolioSpeech", "prepare")
        // prepare skips the crashed standard and falls back.
        assertEquals("Enkel (reserv)", page.ready().getJSONObject("details").getString("variant"))
    }
}
