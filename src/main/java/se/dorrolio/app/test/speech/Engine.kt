/*
 * Shared ONNX Runtime helpers. Sessions are opened from one lazily created environment with fixed
 * threading and memory options. openSessions opens all given paths or, on failure, none. The small
 * helpers fetch a named tensor from a result and find the largest score in a range.
 */
package se.dorrolio.app.test.speech

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

interface Engine : AutoCloseable {
    fun transcribe(samples: FloatArray, options: OrtSession.RunOptions): String
}

val environment by lazy { OrtEnvironment.getEnvironment() }

// Halva kärnorna, men minst 1 och högst 4 trådar.
private val threads = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)

fun openSession(path: String): OrtSession =
    OrtSession.SessionOptions().use { options ->
        options.setIntraOpNumThreads(threads)
        options.setCPUArenaAllocator(false)
        options.setMemoryPatternOptimization(false)
        // En .ort-modell optimeras inte igen och läses via minnesmappning.
        if (path.endsWith(".ort")) {
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.NO_OPT)
            options.addConfigEntry("session.use_memory_mapped_ort_model", "1")
            options.addConfigEntry("session.use_ort_model_bytes_for_initializers", "1")
        }
        // use closes the options once the session has been created.
        environment.createSession(path, options)
    }

fun openSessions(vararg paths: String): List<OrtSession> {
    val sessions = mutableListOf<OrtSession>()
    try {
        paths.forEach { sessions += openSession(it) }
        return sessions
    } catch (error: Throwable) {
        // Sessions opened before the failure are closed, so a failed call leaves none open.
        sessions.forEach(OrtSession::close)
        throw error
    }
}

/**
 * Throws if the output name is absent or the value is not a tensor.
 */
fun OrtSession.Result.tensor(name: String): OnnxTensor = get(name).get() as OnnxTensor

// Index för det största värdet i values[start, end).
fun argmax(values: FloatArray, start: Int, end: Int): Int {
    // An empty or one-element range returns start. Ties keep the earliest index.
    var best = start

    for (index in start + 1 until end) {
        if (values[index] > values[best]) best = index
    }

    return best
}
