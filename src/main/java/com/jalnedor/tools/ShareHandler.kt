/*
 * Shares one file to a single app through an ACTION_SEND intent. shareTikTok first checks the
 * filePath argument and that the file exists, then picks a mime type. It turns the file into a
 * content URI through the app's FileProvider and starts the activity, restricted to
 * TIKTOK_PACKAGE, with read permission on that URI. Each failing step answers with its own error
 * code and returns, and true is sent once the activity starts.
 */
package com.jalnedor.tools

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Locale

class ShareHandler(private val context: Context) {

    companion object {
        private const val TIKTOK_PACKAGE = "com.zhiliaoapp.musically"
        private const val DEFAULT_FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider"
    }

    /**
     * Share file to TikTok app
     * @param call MethodCall containing filePath and optional mimeType
     * @param result MethodChannel.Result to return success or error
     */
    fun shareTikTok(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath")
        if (filePath.isNullOrBlank()) {
            result.error("INVALID_FILE_PATH", "File path is null or empty", null)
            return
        }

        val file = File(filePath)

        if (!file.exists()) {
            result.error("FILE_NOT_FOUND", "File not found: $filePath", null)
            return
        }

        // A given mime type is used as is; otherwise the extension gives it, and one getMimeType
        // does not know, such as .mp4, keeps the video type.
        val mimeType = call.argument<String>("mimeType")
            ?: getMimeType(filePath).takeUnless { it == "application/octet-stream" } ?: "video/*"

        // The authority is the package name plus ".fileprovider", so the manifest provider must
        // declare exactly that authority. Otherwise getUriForFile throws and FILE_PROVIDER_ERROR
        // is sent.
        val authority = context.packageName + DEFAULT_FILE_PROVIDER_AUTHORITY_SUFFIX
        val uri: Uri = try {
            FileProvider.getUriForFile(context, authority, file)
        } catch (e: Exception) {
            result.error(
                "FILE_PROVIDER_ERROR",
                "FileProvider not configured. Add provider with authority: $authority",
                "In AndroidManifest add <provider> with authorities=\"\${applicationId}.fileprovider\" and res/xml/file_paths.xml. See plugin README."
            )
            return
        }

        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            // setPackage limits the intent to that one app. If the app is not installed,
            // startActivity throws and SHARE_FAILED is sent.
            setPackage(TIKTOK_PACKAGE)
            type = mimeType
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity. The
            // read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        try {
            context.startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            result.error("SHARE_FAILED", "TikTok not installed or share failed: ${e.message}", null)
        }
    }

    private fun getMimeType(filePath: String): String {
        // The extension is the text after the last dot, lowercased, so "clip.JPG" gives "jpg". A
        // path with no dot gives "", which falls to application/octet-stream.
        val extension = filePath.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (extension) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "txt" -> "text/plain"
            "json" -> "application/json"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
    }
}
