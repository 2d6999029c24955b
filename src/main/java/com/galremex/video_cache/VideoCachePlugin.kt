/*
 * Pre-caches videos for a Flutter app by reading each requested URL through a caching proxy, so
 * later playback can be served from the cache. Calls arrive on a method channel and are dispatched
 * to prepare, close or clearAllCache, which all run on an IO coroutine scope and reply to Flutter
 * on the Main dispatcher. In-flight downloads are kept in a shared URL-keyed map of CacheTask
 * entries, so a second prepare for the same URL attaches to the running task instead of starting
 * another download. onAttachedToEngine must run first because it sets the lateinit fields, and
 * onDetachedFromEngine cancels every task and the scope.
 */
package com.galremex.video_cache

import com.google.firebase.perf.network.FirebasePerfUrlConnection

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


class VideoCachePlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var videoCacheHostApiImplementation: VideoCacheHostApiImplementation
    /**
     * SupervisorJob keeps one failed download from cancelling the scope and its other coroutines,
     * and IO suits the blocking network reads.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        // Lives in the companion, so it is shared by every plugin instance; entries leave through
        // a download's finally block, close or clearAllCache.
        private val cacheLoaders = ConcurrentHashMap<String, CacheTask>()
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        videoCacheHostApiImplementation = VideoCacheHostApiImplementation(flutterPluginBinding)

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "pix_video_cache_channel")
        channel.setMethodCallHandler(this)

       VideoCacheHostApi.setUp(
           flutterPluginBinding.binaryMessenger,
            videoCacheHostApiImplementation,
        )
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "prepare" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    prepare(url, result)
                } else {
                    result.error("INVALID_ARGS", "Missing url parameter", null)
                }
            }
            "close" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    close(url, result)
                } else {
                    result.error("INVALID_ARGS", "Missing url parameter", null)
                }
            }
            "clearAllCache" -> clearAllCache(result)
            else -> result.notImplemented()
        }
    }

    private fun clearAllCache(result: Result) {
        coroutineScope.launch {
            // Cancel all active cache tasks
            cacheLoaders.values.forEach {it.cancel()}
            cacheLoaders.clear()

            try {
                videoCacheHostApiImplementation.clearAllCache()

                withContext(Dispatchers.Main) {
                    result.success(true)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.error("CACHE_ERROR", "Failed to clear cache: ${e.message}", null)
                }
            }
        }
    }

    private fun prepare(url: String, result: Result) {
        coroutineScope.launch {
            try {
                // An already cached URL is answered at once and no CacheTask is created or stored.
                if (videoCacheHostApiImplementation.isCached(url)) {
                    println("Video already cached: $url")
                    withContext(Dispatchers.Main) {
                        result.success(true)
                    }
                    return@launch
                }

                // putIfAbsent lets only one of two prepare calls for a URL start the download.
                val newTask = CacheTask(url)
                val existingTask = cacheLoaders.putIfAbsent(url, newTask)
                if (existingTask != null) {
                    println("Adding callback to existing cache task: $url")
                    existingTask.addResult(result)
                } else {
                    println("Starting new cache task: $url")
                    newTask.addResult(result)

                    // The download runs as a child coroutine, and its Job is handed to the task
                    // afterwards so the task can cancel it.
                    val job = launch {
                        try {
                            // Progress is ignored here; success is judged by isCached rather than
                            // by the read loop ending, because the loop also ends early on
                            // cancellation.
                            preloadVideo(url) { _ -> }
                            if (videoCacheHostApiImplementation.isCached(url)) {
                                println("Cache task completed successfully: $url")
                                newTask.completeWithSuccess()
                            } else {
                                println("Cache task failed: $url")
                                newTask.completeWithError("Cache not completed")
                            }
                        } catch (e: Exception) {
                            println("Cache task failed: $url, error: ${e.message}")
                            newTask.completeWithError("Cache failed: ${e.message}")
                        } finally {
                            // The two-argument remove deletes the entry only while it still maps
                            // to this task, so a newer task stored for the same URL after close or
                            // clearAllCache stays in the map.
                            cacheLoaders.remove(url, newTask)
                        }
                    }
                    newTask.setJob(job)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.error("CACHE_ERROR", "Failed to start cache: ${e.message}", null)
                }
            }
        }
    }


    private fun close(url: String, result: Result) {
        coroutineScope.launch {
            val task = cacheLoaders[url]
            if (task != null) {
                println("Closing cache task: $url")
                task.cancel()
                cacheLoaders.remove(url)
                withContext(Dispatchers.Main) {
                    result.success(true)
                }
            } else {
                // close replies true even when no task exists, so closing an unknown or finished
                // URL is not an error.
                withContext(Dispatchers.Main) {
                    result.success(true)
                }
            }
        }
    }

    /**
     * Reads the whole response through the proxy and discards the bytes. Progress is bytes read
     * divided by Content-Length: after 61 reads of 8192 bytes from a 1,000,000-byte body it is
     * 499712 / 1000000 ≈ 0.4997. When the length is unknown (-1), no progress is reported.
     */
    suspend fun preloadVideo(url: String, progressCallback: (Float) -> Unit) {
        withContext(Dispatchers.IO) {
            try {
                val proxyUrl = videoCacheHostApiImplementation.convertToCacheProxyUrl(url)

                // Reading through the proxy URL makes the proxy write the video into the cache
                val connection = FirebasePerfUrlConnection.instrument(URL(proxyUrl).openConnection()) as URLConnection
                // Connecting and each read may wait up to 30 seconds before throwing.
                connection.connectTimeout = 30000
                connection.readTimeout = 30000

                // use closes the stream when a read fails as well.
                connection.getInputStream().use { inputStream ->
                    val contentLength = connection.contentLength
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytesRead = 0

                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        totalBytesRead += bytesRead

                        if (contentLength > 0) {
                            val progress = totalBytesRead.toFloat() / contentLength
                            progressCallback(progress)
                        }

                        // Checks the withContext scope, so cancelling the task's Job stops the
                        // loop after the current chunk.
                        if (!isActive) break
                    }
                }

            } catch (e: Exception) {
                // Any failure is rethrown with the prefix "Preload failed:", so prepare reports it
                // as "Cache failed: Preload failed: ...".
                throw Exception("Preload failed: ${e.message}")
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed first so no new calls start while tasks and the scope are being
        // torn down.
        channel.setMethodCallHandler(null)
        videoCacheHostApiImplementation.shutdown()
        cacheLoaders.values.forEach { it.cancel() }
        cacheLoaders.clear()
        coroutineScope.cancel()
    }

}
