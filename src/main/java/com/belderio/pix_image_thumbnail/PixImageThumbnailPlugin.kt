/*
 * Exposes a Flutter method channel that turns content URIs into JPEG thumbnails off the platform
 * thread. onMethodCall validates the arguments and passes decodeThumbnail requests to enqueue.
 * enqueue registers a cancel flag under the request id and runs ThumbnailDecoder on a
 * single-thread executor, so decodes run one at a time in submission order. cancel only flips that
 * shared flag, which the decoder polls between steps. Replies are posted back to the main thread,
 * where the engine takes them. Every failure is reported through replyError
 * with a code picked by errorCode, and detaching sets all pending flags and shuts the executor
 * down.
 */
package com.belderio.pix_image_thumbnail

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class PixImageThumbnailPlugin(
    private var resolver: ContentResolver? = null,
    private var executor: ExecutorService = Executors.newSingleThreadExecutor(),
) : FlutterPlugin, MethodCallHandler {
    private var channel: MethodChannel? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Maps each in-flight request id to its cancel flag. An entry lives from enqueue until its
     * worker task finishes, and that is what makes a repeated id a duplicate.
     */
    private val requests = ConcurrentHashMap<String, AtomicBoolean>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        try {
            // A previous detach shuts the executor down, so reattaching needs a fresh one or every
            // later execute would be rejected.
            if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
            channel = MethodChannel(binding.binaryMessenger, "pix_image_thumbnail")
            resolver = binding.applicationContext.contentResolver
            channel?.setMethodCallHandler(this)
        } catch (error: Throwable) {
            resolver = null
            // The returned code is discarded; the call only serves to rethrow Errors that
            // errorCode does not classify.
            errorCode(error)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            // Any other method name gets notImplemented before the arguments are read.
            if (call.method != "decodeThumbnail" && call.method != "cancel") return result.notImplemented()
            val arguments = call.arguments as? Map<String, Any?>
            val id = arguments?.get("requestId") as? String
            if (arguments == null || id.isNullOrEmpty()) return replyError(result, "invalid_arguments")
            if (call.method == "cancel") {
                // Cancelling an unknown or already finished id does nothing and still replies
                // success.
                requests[id]?.set(true)
                return result.success(null)
            }
            val maxEdge = arguments["maxEdge"] as? Int
            val uri = (arguments["uri"] as? String)?.let(Uri::parse)
            // maxEdge must lie in 1..400 because ThumbnailSamplePolicy.sampleSize requires that
            // range; only content URIs with an authority are accepted.
            if (maxEdge !in 1..400 || uri == null || uri.scheme != "content" || uri.authority.isNullOrEmpty()) return replyError(result, "invalid_arguments")
            // The resolver is null after a detach or a failed attach.
            val contentResolver = resolver ?: return replyError(result, "worker_unavailable")
            enqueue(contentResolver, uri, maxEdge!!, id, result)
        } catch (error: Throwable) {
            replyError(result, errorCode(error))
        }
    }

    private fun enqueue(contentResolver: ContentResolver, uri: Uri, edge: Int, id: String, result: Result) {
        val cancelled = AtomicBoolean(false)
        try {
            // putIfAbsent keeps the first flag for an id, so a second decode with the same id
            // while the first is pending is refused without affecting the first.
            if (requests.putIfAbsent(id, cancelled) != null) return replyError(result, "duplicate_request")
            executor.execute {
                try {
                    val bytes = ThumbnailDecoder(contentResolver).decode(uri, edge, { cancelled.get() })
                    // The flag is read again after decoding so that a cancel arriving late still
                    // replies cancelled instead of sending bytes.
                    mainHandler.post { if (cancelled.get()) replyError(result, "cancelled") else result.success(bytes) }
                } catch (error: Throwable) {
                    val code = errorCode(error)
                    mainHandler.post { replyError(result, code) }
                } finally {
                    // The two-argument remove deletes only this task's own flag, never one
                    // registered later under the same id.
                    requests.remove(id, cancelled)
                }
            }
        } catch (error: Throwable) {
            // If execute is rejected, the flag is removed so the id can be reused. The rethrown
            // RejectedExecutionException becomes worker_unavailable in onMethodCall.
            requests.remove(id, cancelled)
            throw error
        }
    }

    /**
     * Every error reply carries the same message; only the code varies.
     */
    private fun replyError(result: Result, code: String) = try {
        result.error(code, "无法生成缩略图", null)
    } catch (error: Throwable) {
        // 回复失败时退回 notImplemented；无法分类的错误继续上抛
        errorCode(error)
        try { result.notImplemented() } catch (inner: Throwable) { errorCode(inner); Unit }
    }

    /**
     * Example: a SecurityException from opening the stream yields permission_denied, while a
     * StackOverflowError falls to else and is rethrown.
     */
    private fun errorCode(error: Throwable) = when (error) {
        is CancellationException, is InterruptedException -> "cancelled"
        is SecurityException -> "permission_denied"
        is FileNotFoundException -> "not_found"
        is OutOfMemoryError -> "memory_limit"
        is RejectedExecutionException -> "worker_unavailable"
        is LinkageError -> "decoder_unavailable"
        // 读取失败或图片数据无效
        is IOException, is IllegalArgumentException -> "decode_failed"
        // 其余异常与 AssertionError 归为原生错误；其他 Error 继续上抛
        is Exception, is AssertionError -> "native_error"
        else -> throw error
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Cleared first so that calls still arriving reply worker_unavailable.
        resolver = null
        try {
            // Setting every flag makes running and queued decodes stop at their next cancellation
            // check.
            requests.values.forEach { it.set(true) }
            channel?.setMethodCallHandler(null)
        } catch (error: Throwable) {
            errorCode(error)
        } finally {
            channel = null
            try {
                // shutdown still lets queued tasks run; each finds its flag set and replies
                // cancelled.
                executor.shutdown()
            } catch (error: Throwable) {
                errorCode(error)
            }
        }
    }
}
