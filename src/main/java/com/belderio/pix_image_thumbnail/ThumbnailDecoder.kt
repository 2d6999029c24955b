/*
 * Decodes the image behind a content URI into JPEG thumbnail bytes whose longer edge is at most
 * maxEdge. A bounds-only pass feeds ThumbnailSamplePolicy. On API 28 and later, HEIF and HEIC go
 * through ImageDecoder with software allocation; other images have their EXIF orientation read and
 * are decoded by BitmapFactory with that sample. The bitmap is then scaled exactly, reoriented and
 * compressed at JPEG quality 70. open is called once per pass, so it must return a fresh stream
 * each time, and cancelled is polled between passes through check.
 */
package com.belderio.pix_image_thumbnail

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

class ThumbnailDecoder(private val resolver: ContentResolver) {
    /**
     * The default open maps a null stream from the resolver to FileNotFoundException.
     */
    fun decode(uri: Uri, maxEdge: Int, cancelled: () -> Boolean, open: () -> InputStream = { resolver.openInputStream(uri) ?: throw FileNotFoundException() }): ByteArray {
        fun check() { if (cancelled()) throw CancellationException("缩略图请求已取消") }

        check()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the data is not a decodable image, the bounds stay non-positive and the require in
        // sampleSize throws IllegalArgumentException.
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        val sample = ThumbnailSamplePolicy.sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
        check()

        var decoded: Bitmap
        // Only the non-HEIF BitmapFactory path changes this, so both HEIF paths keep the identity
        // matrix.
        var orientation = ExifInterface.ORIENTATION_NORMAL
        if ((bounds.outMimeType == "image/heif" || bounds.outMimeType == "image/heic") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            decoded = try {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                    if (cancelled()) throw CancellationException("缩略图请求已取消")
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    // The sample is recomputed from the size ImageDecoder reports rather than
                    // reused from the bounds pass.
                    decoder.setTargetSampleSize(ThumbnailSamplePolicy.sampleSize(info.size.width, info.size.height, maxEdge))
                }
            } catch (error: IOException) {
                // 文件不存在时直接上抛
                if (error is FileNotFoundException) throw error
                // 其他读取错误退回 BitmapFactory 采样解码
                check()
                // The fallback uses the sample from the bounds pass and leaves the orientation
                // normal.
                decodeSampled(open, sample)
            }
        } else {
            if (bounds.outMimeType != "image/heif" && bounds.outMimeType != "image/heic") {
                orientation = open().use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            }
            check()
            decoded = decodeSampled(open, sample)
        }

        var scaled: Bitmap? = null
        var oriented: Bitmap? = null
        try {
            check()
            // This enforces the 4 MiB budget on whatever either decoder returned; the finally
            // block still recycles decoded.
            if (decoded.allocationByteCount > ThumbnailSamplePolicy.MAX_PIXEL_BYTES) throw IllegalArgumentException("解码器返回的像素超出预算")
            // Example: a decoded 1000x500 image with maxEdge 400 gives factor 0.4 and a 400x200
            // result, while an image already within maxEdge keeps factor 1 and its size.
            val factor = minOf(1.0, maxEdge.toDouble() / maxOf(decoded.width, decoded.height))
            scaled = Bitmap.createScaledBitmap(decoded, (decoded.width * factor).roundToInt().coerceAtLeast(1), (decoded.height * factor).roundToInt().coerceAtLeast(1), true)
            // A 90 or 270 degree orientation swaps width and height here.
            oriented = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, orientationMatrix(orientation), true)
            check()
            return ByteArrayOutputStream().use {
                // A false result from compress becomes an IllegalStateException, which the plugin
                // reports as native_error.
                kotlin.check(oriented.compress(Bitmap.CompressFormat.JPEG, 70, it))
                check()
                it.toByteArray()
            }
        } finally {
            // 缩放与旋转可能返回同一对象；按引用比较，每个位图只回收一次
            if (oriented !== scaled && oriented !== decoded) oriented?.recycle()
            if (scaled !== decoded) scaled?.recycle()
            decoded.recycle()
        }
    }

    /**
     * If closing the stream fails after a bitmap was produced, that bitmap is recycled before the
     * error propagates; a null result is treated as an unreadable format.
     */
    private fun decodeSampled(open: () -> InputStream, sample: Int): Bitmap {
        val options = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        var bitmap: Bitmap? = null
        try {
            open().use { bitmap = BitmapFactory.decodeStream(it, null, options) }
            return bitmap ?: throw IllegalArgumentException("图片格式不支持或文件损坏")
        } catch (error: Throwable) {
            bitmap?.recycle()
            throw error
        }
    }

    /**
     * ORIENTATION_NORMAL and unknown values leave the identity matrix.
     */
    private fun orientationMatrix(orientation: Int) = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> { setRotate(180f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(-90f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
        }
    }
}
