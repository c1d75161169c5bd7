/*
 * Manages on-device speech recognition. It picks a model variant from device memory and
 * architecture, downloads it through ModelStore on one thread, and opens and runs it on a single
 * worker thread that owns the engine. Loading falls back from the selected variant to the light
 * one. A preference key written around every model run lets the next start detect that the process
 * died mid-run, so that variant is skipped. listen() records through one Recorder at a time and
 * screens the audio with SpeechActivity.judge. Usable audio goes to analyze(), which blocks on the
 * worker and is terminated by a timer after a deadline. onChange is invoked from the calling
 * thread as well as from the worker and download threads.
 */
package se.dorrolio.app.test.speech

import ai.onnxruntime.OrtSession
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

// Downloads, loads and runs the speech models, and turns recordings into text.
class SpeechController(private val context: Context, private val onChange: () -> Unit) {

    // The variant chosen by the person, falling back to the recommended one when the stored choice
    // is unknown or not offered on this device.
    private val prefs = context.getSharedPreferences("dorrolio.speech", Context.MODE_PRIVATE)
    var selected: Variant
        get() = Variant.of(prefs.getString(SELECTED, null))?.takeIf { it in choices } ?: recommended
        /**
         * Only download() assigns this; apply() updates the in-memory preferences at once, so the
         * getter sees the new id before it reaches disk.
         */
        private set(value) = prefs.edit().putString(SELECTED, value.id).apply()

    /**
     * noBackupFilesDir keeps the large model files out of device backups.
     */
    val store = ModelStore(File(context.noBackupFilesDir, "models"))

    /**
     * Written only on the worker thread but read by status from any thread, hence volatile.
     */
    @Volatile private var engine: Engine? = null
    @Volatile var loaded: Variant? = null
        private set
    @Volatile private var downloading = false
    /**
     * Set by fail(); it blocks prepare() until download() or removeModels() clears it.
     */
    @Volatile private var failed = false
    @Volatile private var loading = false
    /**
     * Null while no download runs, and 0 from the moment one starts.
     */
    @Volatile var percent: Int? = null
        private set
    @Volatile var problem: String? = null
        private set
    /**
     * Doubles as the gate for listen(): non-null while a recording or its analysis is in progress.
     */
    @Volatile private var recorder: Recorder? = null

    /**
     * A single thread serialises opening, running and closing the engine, so none of them ever
     * overlap.
     */
    private val work = Executors.newSingleThreadExecutor()
    /**
     * Downloads queue one after another; removeModels() relies on this queue to wait for a running
     * download.
     */
    private val downloads = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()

    private val activityManager = context.getSystemService(ActivityManager::class.java)
    /**
     * Bytes shifted down to MiB, for example 4 294 967 296 >> 20 = 4096.
     */
    val memoryMb: Long = memoryInfo().totalMem shr 20

    // The variants this device can offer, by total memory and architecture.
    val choices: List<Variant> = Variant.choices(memoryMb, android.os.Process.is64Bit())
    val recommended: Variant = Variant.recommended(memoryMb, android.os.Process.is64Bit())

    init {
        // Must stay below the declarations of prefs and activityManager, which would otherwise
        // still be null here; it consumes a leftover ACTIVE mark before any model runs.
        rememberCrash()
    }

    // Checked in order of precedence; installed candidates mean a load is still pending.
    val status: String
        get() = when {
            // The order decides conflicts, so a download running while an engine is loaded reports
            // "downloading".
            !context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) -> "unsupported"
            downloading -> "downloading"
            loading -> "preparing"
            engine != null -> "ready"
            failed -> "unavailable"
            // Installed models with no engine and no failure mean prepare() has yet to run or
            // finish.
            candidates().isNotEmpty() -> "preparing"
            else -> "needs-download"
        }

    // A variant still marked active at start means the process died while it was being run. If the
    // exit looks like a crash, that variant is recorded as crashed.
    private fun rememberCrash() {
        val model = prefs.getString(ACTIVE, null) ?: return
        val cleared = prefs.edit().remove(ACTIVE)
        // On systems that predate ApplicationExitInfo any termination is assumed to be due to the model.
        if (wasKilledByModel()) {
            cleared.putString(CRASHED, model)
        }
        // Written out synchronously.
        cleared.commit()
    }

    // Any exit counts as caused by the model, except a termination requested or stopped by the person,
    // an exit by the app itself, or an update that replaced the installation.
    private fun wasKilledByModel(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
        // The most recent exit record of this app's own package (null package name, any pid, at
        // most one entry).
        val reasons = activityManager.getHistoricalProcessExitReasons(null, 0, 1)
        // Without any record, the exit also counts as caused by the model.
        val exit = reasons.firstOrNull() ?: return true
        return exit.reason !in setOf(
            ApplicationExitInfo.REASON_USER_REQUESTED,
            ApplicationExitInfo.REASON_USER_STOPPED,
            ApplicationExitInfo.REASON_PACKAGE_UPDATED,
            ApplicationExitInfo.REASON_EXIT_SELF,
        )
    }

    private fun memoryInfo(): ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
        .also(activityManager::getMemoryInfo)

    // Marks the variant as active while the action runs, so that a process killed in the meantime
    // leaves it on disk for rememberCrash().
    private fun <T> guarded(variant: Variant, action: () -> T): T {
        // commit() writes synchronously, so the mark is on disk before the model runs and survives
        // a crash during it.
        prefs.edit().putString(ACTIVE, variant.id).commit()
        return try {
            action()
        } finally {
            // Cleared even when the action throws; only a process death leaves the mark behind.
            prefs.edit().remove(ACTIVE).commit()
        }
    }

    // The installed variants worth attempting, in order of preference: the selected one first, then
    // the light one.
    private fun candidates(): List<Variant> {
        // A variant that crashed the process is skipped; once the light one has crashed, nothing is left.
        val crashed = Variant.of(prefs.getString(CRASHED, null))
        if (crashed == Variant.LIGHT) return emptyList()
        // For example, if COMPACT is selected and crashed, the result is [LIGHT] when LIGHT is
        // installed; distinct() collapses the list when LIGHT is itself selected.
        return listOf(selected, Variant.LIGHT)
            .distinct()
            .filter { it != crashed && store.isInstalled(it) }
    }

    // Loads the chosen model as soon as it is installed, and the light one if that is not available.
    // All on the worker thread.
    fun prepare() {
        work.execute {
            // A running download calls prepare() again when it ends, so skipping here loses
            // nothing.
            if (engine != null || downloading || failed) return@execute
            val options = candidates()
            if (options.isEmpty()) {
                // An earlier crash is reported as a memory problem.
                if (prefs.contains(CRASHED)) fail("memory")
                onChange()
                return@execute
            }
            load(options)
        }
    }

    // Tries the options in order and keeps the first one that opens.
    //
    // A model is only checked for corruption, and removed if it is corrupt, when no shortage of
    // memory was involved.
    private fun load(options: List<Variant>) {
        loading = true
        onChange()
        // Only the last variant's reason survives; e.g. STANDARD skipped for low memory, then
        // LIGHT failing with a non-memory error and not reported corrupt, ends as "unknown".
        var outcome = "unknown"
        for (variant in options) {
            // Only the light model is tried while the system reports low memory.
            if (variant != Variant.LIGHT && memoryInfo().lowMemory) {
                outcome = "memory"
                continue
            }
            try {
                // The trial run inside open() is covered by the crash mark too.
                engine = guarded(variant) { open(variant) }
                loaded = variant
                problem = null
                loading = false
                onChange()
                return
            } catch (e: Throwable) {
                // An OutOfMemoryError is caught like any other failure.
                outcome = if (e is OutOfMemoryError) "memory" else {
                    // The outcome becomes "corrupt" only when removeCorrupt reports that it
                    // removed the files.
                    if (store.removeCorrupt(variant.files)) "corrupt" else "unknown"
                }
            }
        }
        loading = false
        // A corrupt model was removed and can be downloaded again; any other outcome disables recognition.
        if (outcome == "corrupt") problem = outcome else fail(outcome)
        onChange()
    }

    /**
     * It does not notify; every caller calls onChange() afterwards.
     */
    private fun fail(reason: String) {
        failed = true
        problem = reason
    }

    // The model is loaded on the worker thread, not on the thread that is listening.
    private fun open(variant: Variant): Engine {
        val engine = when (variant) {
            Variant.STANDARD -> PianissimoEngine(store, Files.ENCODER_INT8)
            Variant.COMPACT -> PianissimoEngine(store, Files.ENCODER_INT4)
            Variant.LIGHT -> WhisperEngine(store)
        }
        // A trial run on one second of silence; an engine that fails it is closed.
        try {
            // use() closes the run options whether or not the trial succeeds.
            OrtSession.RunOptions().use { engine.transcribe(FloatArray(SAMPLE_RATE), it) }
        } catch (e: Throwable) {
            engine.close()
            throw e
        }
        return engine
    }

    /**
     * Reached only through tasks on the worker thread, so closing never overlaps a transcription.
     */
    private fun unload() {
        engine?.close()
        engine = null
        loaded = null
    }

    // Closes the loaded engine on the worker thread.
    fun release() {
        work.execute {
            unload()
            onChange()
        }
    }

    // Selects the given variant if it is offered, then downloads the selected one on its own thread.
    fun download(id: String?) {
        // Only a download of a missing variant sets downloading, so repeated calls for an
        // installed variant just queue on the download thread.
        if (downloading) return
        // A null, unknown or unoffered id leaves the current selection unchanged.
        Variant.of(id)?.takeIf { it in choices }?.let { selected = it }
        // A new attempt forgets the recorded crash.
        prefs.edit().remove(CRASHED).apply()
        failed = false
        problem = null
        val chosen = selected
        // An installed variant still goes through store.download, but status does not show
        // "downloading".
        downloading = !store.isInstalled(chosen)
        // Shown from the first moment on, rather than waiting for the first file to arrive.
        percent = 0
        onChange()
        downloads.execute {
            val outcome = try {
                store.download(chosen.files) { received ->
                    percent = received
                    onChange()
                }
                null
            } catch (e: ModelException) {
                // ModelException carries its own problem string; any other exception becomes
                // "unknown".
                e.problem
            } catch (e: Exception) {
                "unknown"
            }
            // A failure stays visible until the next attempt.
            problem = outcome
            downloading = false
            percent = null
            // A newly downloaded variant other than the loaded one replaces it. After close() the
            // worker refuses both tasks, and nothing is to be loaded any more.
            try {
                if (outcome == null && loaded != chosen) work.execute { unload() }
                prepare()
            } catch (e: RejectedExecutionException) {
            }
            onChange()
        }
    }

    fun cancelDownload() = store.cancel()

    // Removes the model files, the loaded engine and the recorded failure. A running download is
    // cancelled first, and the removal is queued behind it.
    fun removeModels(onDone: () -> Unit) {
        store.cancel()
        abort()
        // The nesting waits for a queued download to finish, then for queued engine work, before
        // deleting; onDone runs on the worker thread. After close() the worker refuses it, and
        // nothing is removed.
        downloads.execute {
            try {
                work.execute {
                    unload()
                    store.removeAll()
                    prefs.edit().remove(CRASHED).apply()
                    failed = false
                    problem = null
                    onChange()
                    onDone()
                }
            } catch (e: RejectedExecutionException) {
            }
        }
    }

    // Only one recording at a time: a call while another one runs is answered as aborted.
    fun listen(onListening: () -> Unit): Heard {
        val recording = Recorder()
        // Checking and claiming under one lock stops two concurrent calls from both starting a
        // recording.
        synchronized(this) { if (recorder != null) return Heard("aborted"); recorder = recording }
        // Declared outside the try so the finally block can wipe whatever was recorded.
        var samples = FloatArray(0)
        return try {
            samples = recording.record(onListening)
            // An aborted recording is not judged.
            if (recording.aborted) return Heard("aborted")
            when (SpeechActivity.judge(samples)) {
                // Silence is not run through the model.
                SpeechActivity.Verdict.NO_SPEECH -> Heard("no-speech")
                // Neither is audio too unclear to be used.
                SpeechActivity.Verdict.UNCLEAR -> Heard("unclear")
                SpeechActivity.Verdict.USABLE ->
                    analyze(samples) { recording.aborted }.takeUnless { recording.aborted }
                        ?: Heard("aborted")
            }
        } catch (e: SecurityException) {
            Heard("denied")
        } catch (e: Exception) {
            if (recording.aborted) Heard("aborted") else Heard("technical")
        } finally {
            // The samples are wiped and the gate freed on every path.
            samples.fill(0f)
            recorder = null
        }
    }

    // Set by the worker thread for the running analysis, so that stopAnalysis() can terminate it.
    @Volatile private var analysis: OrtSession.RunOptions? = null

    // Runs on the worker thread, which owns the engine.
    internal fun analyze(samples: FloatArray, isAborted: () -> Boolean = { false }): Heard =
        work.submit(Callable { analyzeNow(samples, isAborted) }).get()

    private fun analyzeNow(samples: FloatArray, isAborted: () -> Boolean): Heard {
        // Without a loaded engine, nothing is run.
        val engine = engine ?: return Heard("technical")
        val variant = loaded ?: return Heard("technical")
        val run = OrtSession.RunOptions()
        // Published under the same lock that stopAnalysis() holds, so terminating never races with
        // the assignment.
        synchronized(this) { analysis = run }
        // If termination makes transcribe throw, the catch below treats it like any other engine
        // failure.
        val fuse = timer.schedule(Runnable { stopAnalysis() }, ANALYSIS_MS, TimeUnit.MILLISECONDS)
        return try {
            if (isAborted()) return Heard("aborted")
            // The run is guarded, so that a crash during it is remembered.
            val text = guarded(variant) { engine.transcribe(samples, run) }
            if (text.isEmpty()) Heard("unclear") else Heard("text", text)
        } catch (e: Throwable) {
            // A failure after the recording was aborted is reported as an abort.
            if (isAborted()) return Heard("aborted")
            // The failed engine is closed.
            unload()
            // The light model is loaded in its place if it is installed; otherwise recognition is disabled.
            val fallback = variant != Variant.LIGHT && store.isInstalled(Variant.LIGHT)
            // Queued rather than run inline, because this task still occupies the worker; the load
            // starts once it returns.
            if (fallback) work.execute { load(listOf(Variant.LIGHT)) }
            else { fail("unknown"); onChange() }
            Heard("technical")
        } finally {
            // false lets a termination that is already under way finish.
            fuse.cancel(false)
            synchronized(this) { analysis = null }
            // Closed only after analysis is cleared under the lock, so stopAnalysis() never
            // reaches closed options.
            run.close()
        }
    }

    private fun stopAnalysis() {
        // Errors from setTerminate are swallowed, since it may run after the run has ended.
        synchronized(this) { runCatching { analysis?.setTerminate(true) } }
    }

    fun stop() { recorder?.stop() }

    // Aborts the running recording and any analysis of it.
    fun abort() {
        // Without a recording nothing is stopped, so a direct analyze() call is not terminated
        // here.
        val running = recorder ?: return
        running.abort()
        stopAnalysis()
    }

    fun close() {
        store.cancel()
        abort()
        // The unload is queued before shutdown(), which still runs already-queued tasks, so the
        // engine is closed.
        work.execute { unload() }
        work.shutdown()
        downloads.shutdown()
        timer.shutdown()
    }

    private companion object {
        const val SELECTED = "selected"
        // Preference key of the variant that is being run right now.
        const val ACTIVE = "active"
        /**
         * Holds the id of the variant that crashed the process; download() and removeModels()
         * clear it.
         */
        const val CRASHED = "crashed"
        // Deadline after which a running analysis is terminated.
        const val ANALYSIS_MS = 20_000L
    }
}
