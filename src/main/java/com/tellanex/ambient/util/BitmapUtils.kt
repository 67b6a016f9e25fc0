package com.tellanex.ambient.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.tellanex.ambient.depth.DepthAnalyzer
import java.io.File
import java.io.InputStream
import kotlin.math.max
import kotlin.math.roundToInt

/** Decoding, saving and softening of scene bitmaps. */
object BitmapUtils {

    /** A bundled asset, with its long edge at most maxSize; null when missing or undecodable. */
    fun decodeAsset(context: Context, path: String, maxSize: Int): Bitmap? =
        decode(maxSize) { context.assets.open(path) }

    /** A file on disk, with its long edge at most maxSize; null when missing or undecodable. */
    fun decodeFile(path: String, maxSize: Int): Bitmap? =
        decode(maxSize) { File(path).takeIf { it.isFile }?.inputStream() }

    /** An imported photo read through the content resolver, with its long edge at most maxDim. */
    fun decodeUri(context: Context, uri: Uri, maxDim: Int): Bitmap? =
        decode(maxDim) { context.contentResolver.openInputStream(uri) }

    /**
     * The stream is opened twice: once for the bounds, which pick a power-of-two sample size, then
     * for the pixels. The result is scaled down so its long edge is at most maxSize. Anything that
     * isn't an image, or can't be opened, gives null.
     */
    private fun decode(maxSize: Int, open: () -> InputStream?): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = open()?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        fitLongEdge(decoded, maxSize)
    }.getOrNull()

    /** Scales down (never up) so the long edge is at most maxSize; the source is recycled. */
    private fun fitLongEdge(bitmap: Bitmap, maxSize: Int): Bitmap {
        val long = max(bitmap.width, bitmap.height)
        if (long <= maxSize) return bitmap
        val scale = maxSize.toFloat() / long
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }

    /** Writes the bitmap as JPEG; false when the file can't be written. */
    fun saveSceneJpeg(bitmap: Bitmap, file: File, quality: Int): Boolean = runCatching {
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }.getOrDefault(false)

    /** The picked file's display name without its extension, or "" when the provider has none. */
    fun displayName(context: Context, uri: Uri): String = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
        }
    }.getOrNull()?.substringBeforeLast('.')?.trim().orEmpty()

    /**
     * A new, smaller, blurred copy of the scene for the clock's glass panel; the scene itself is
     * left untouched.
     */
    fun makeGlassBackdrop(bitmap: Bitmap, targetLongEdge: Int): Bitmap {
        val scale = minOf(1f, targetLongEdge.toFloat() / max(bitmap.width, bitmap.height))
        val w = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
        val h = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
        val copy = if (scaled === bitmap) bitmap.copy(Bitmap.Config.ARGB_8888, true) else scaled
        return blur(copy, 12, 3)
    }

    /** Box-blurs the colour channels; a mutable input is blurred in place and handed back. */
    fun blur(bitmap: Bitmap, radius: Int, passes: Int): Bitmap =
        blurChannels(bitmap, radius, passes, intArrayOf(16, 8, 0))

    /** Box-blurs the alpha channel only, feathering the edge of a mask. */
    fun blurMask(bitmap: Bitmap, radius: Int, passes: Int): Bitmap =
        blurChannels(bitmap, radius, passes, intArrayOf(24))

    /** Blurs the 8-bit channels at the given shifts with DepthAnalyzer's box blur. */
    private fun blurChannels(bitmap: Bitmap, radius: Int, passes: Int, shifts: IntArray): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        for (shift in shifts) {
            val channel = FloatArray(pixels.size) { i -> ((pixels[i] ushr shift) and 0xff).toFloat() }
            val blurred = DepthAnalyzer.blurFloats(channel, w, h, radius, passes)
            for (i in pixels.indices) {
                val value = blurred[i].roundToInt().coerceIn(0, 255)
                pixels[i] = (pixels[i] and (0xff shl shift).inv()) or (value shl shift)
            }
        }
        val out = if (bitmap.isMutable && bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }
}
