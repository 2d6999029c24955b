package com.galremex.video_cache

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.Job

/**
 * One download of one URL and the prepare calls waiting on it. The first completion decides the
 * answer: true on success, a CACHE_ERROR with the message on failure or cancellation. Every
 * waiting Result gets it once, on the main thread, and a Result added later gets it at once.
 */
class CacheTask(val url: String) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val results = mutableListOf<Result>()
    private var answer: ((Result) -> Unit)? = null
    private var job: Job? = null
    private var cancelled = false

    fun addResult(result: Result) {
        val decided = synchronized(this) {
            answer ?: run {
                results.add(result)
                return
            }
        }
        mainHandler.post { decided(result) }
    }

    /** A task cancelled before its job was set cancels the job at once. */
    fun setJob(job: Job) {
        val cancelNow = synchronized(this) {
            this.job = job
            cancelled
        }
        if (cancelNow) job.cancel()
    }

    fun completeWithSuccess() = complete { it.success(true) }

    fun completeWithError(message: String) = complete { it.error("CACHE_ERROR", message, null) }

    fun cancel() {
        val running = synchronized(this) {
            cancelled = true
            job
        }
        running?.cancel()
        completeWithError("Cache task cancelled")
    }

    private fun complete(decided: (Result) -> Unit) {
        val waiting = synchronized(this) {
            if (answer != null) return
            answer = decided
            results.toList().also { results.clear() }
        }
        if (waiting.isNotEmpty()) mainHandler.post { waiting.forEach(decided) }
    }
}
