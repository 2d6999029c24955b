/*
 * Picks the smallest power-of-two sample that brings an image within twice maxEdge and within a 4
 * MiB budget at 4 bytes per pixel.
 */
package com.belderio.pix_image_thumbnail

object ThumbnailSamplePolicy {
    const val MAX_PIXEL_BYTES = 4L * 1024 * 1024

    fun sampleSize(width: Int, height: Int, maxEdge: Int): Int {
        require(width > 0 && height > 0 && maxEdge in 1..400)
        var sample = 1
        while (true) {
            val w = (width.toLong() + sample - 1) / sample
            val h = (height.toLong() + sample - 1) / sample
            // Example: 4000x3000 at maxEdge 400 fails at samples 1, 2 and 4, then sample 8 gives
            // 500x375 and returns 8.
            if (maxOf(w, h) <= maxEdge * 2L && w * h <= MAX_PIXEL_BYTES / 4) return sample
            require(sample <= 1 shl 29) { "图片尺寸超出采样范围" }
            sample *= 2
        }
    }
}
