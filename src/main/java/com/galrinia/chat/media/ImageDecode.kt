package com.galrinia.chat.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

import kotlin.math.max

/**
 * Downsampled bitmap decoding: the image header is read first so a large image or a
 * decompression bomb is never decoded at full size.
 */
object ImageDecode {
    /**
     * Power-of-two `inSampleSize` that brings [width]x[height] at or under [maxEdge] on its longest
     * edge; 1 when the source is already small enough or any argument is not positive.
     */
    fun sampleSize(
        width: Int,
        height: Int,
        maxEdge: Int,
    ): Int {
        // Also guards the loop: with maxEdge 0 the doubling would run until sample overflows.
        if (width <= 0 || height <= 0 || maxEdge <= 0) return 1
        var sample = 1
        // 4000x3000 with maxEdge 1024 gives 4000, 2000, 1000, so sample 4 and about 1000x750
        // decoded.
        while (max(width, height) / sample > maxEdge) sample *= 2
        return sample
    }

    /**
     * Decode [file] downsampled to [maxEdge], reading only the header first. Null on an undecodable
     * or truncated source, or when memory runs out.
     */
    fun decodeFile(
        file: File,
        maxEdge: Int,
    ): Bitmap? =
        try {
            // The bounds pass allocates no pixels; it only fills outWidth/outHeight, which stay
            // non-positive when the header can't be read.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                BitmapFactory.Options()
                    .apply {
                        inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
                    }
                    .let { BitmapFactory.decodeFile(file.path, it) }
            } else {
                null
            }
        } catch (e: OutOfMemoryError) {
            null
        } catch (e: Exception) {
            null
        }

    /** Decode [bytes] downsampled to [maxEdge] — same contract as [decodeFile]. */
    fun decodeBytes(
        bytes: ByteArray,
        maxEdge: Int,
    ): Bitmap? =
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                BitmapFactory.Options()
                    .apply {
                        inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
                    }
                    .let { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
            } else {
                null
            }
        } catch (e: OutOfMemoryError) {
            null
        } catch (e: Exception) {
            null
        }
}
