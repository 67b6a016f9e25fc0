/*
 * Turns one photo into a cutout of its main subject, a blurred backdrop, a small mask preview and
 * metadata. analyze scales the photo to a working size and scores each pixel for saliency. The
 * score draws on distance to the border colors, local contrast, a center prior, a skin test and a
 * face prior. A quantile threshold turns the scores into a boolean mask, which a
 * person-segmentation mask replaces when that mask passes coverage checks. morph,
 * keepLargestComponent and fillHoles then clean the mask, which is feathered and upscaled to
 * become the foreground's alpha; blurFloats smooths the float maps and detectFaces supplies face
 * boxes in working-bitmap pixels.
 */
package com.tellanex.ambient.depth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.FaceDetector
import com.tellanex.ambient.data.DepthMeta
import com.tellanex.ambient.util.BitmapUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * On-device "depth" and subject extraction. The pipeline produces a soft foreground
 * alpha mask from edges, color-background distance and an elliptical face-aware prior,
 * then derives a blurred background from the same photo.
 */
object DepthAnalyzer {
    /**
     * foreground is capped at 1600px on its long side, while background is at most 1000px wide, so
     * the two bitmaps usually differ in size.
     */
    data class Result(
        val foreground: Bitmap,
        val background: Bitmap,
        val maskPreview: Bitmap?,
        val meta: DepthMeta
    )

    /**
     * All work runs on Dispatchers.Default, and the ensureActive after reading pixels is the only
     * cancellation check.
     */
    suspend fun analyze(context: Context, source: Bitmap): Result = withContext(Dispatchers.Default) {
        // Working resolution: 560px wide, or 560px tall for portrait photos.
        val longLimit = 560
        /**
         * Portrait example: 3000x4000 gives mw = round(560*3000/4000) = 420 and mh =
         * round(4000*420/3000) = 560. Square and landscape photos take mw = 560 and derive mh from
         * the aspect, and both sides are floored at 80.
         */
        val mw = if (source.width < source.height) (longLimit.toFloat() * source.width / source.height).roundToInt().coerceAtLeast(80) else longLimit
        val mh = (source.height * mw.toFloat() / source.width).roundToInt().coerceAtLeast(80)

        val workRaw = Bitmap.createScaledBitmap(source, mw, mh, true)
        /**
         * createScaledBitmap may return the source itself, so the scaled copy is recycled only
         * when it is a new bitmap.
         */
        val work = if (workRaw.config == Bitmap.Config.ARGB_8888) workRaw else {
            val converted = workRaw.copy(Bitmap.Config.ARGB_8888, false)
            if (workRaw !== source) workRaw.recycle()
            converted
        }
        /**
         * Every per-pixel array below is row-major with index y*mw+x, matching this getPixels
         * stride.
         */
        val pixels = IntArray(mw * mh)
        work.getPixels(pixels, 0, mw, 0, 0, mw, mh)
        ensureActive()

        val luma = FloatArray(mw * mh)
        val sat = FloatArray(mw * mh)
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val red = (pixel shr 16) and 0xff
            val green = (pixel shr 8) and 0xff
            val blue = pixel and 0xff
            // Rec.601 luma normalized to 0..1, and sat is HSV saturation, defined as 0 for pure
            // black.
            luma[i] = (red * 0.299f + green * 0.587f + blue * 0.114f) / 255f
            val maxC = maxOf(red, green, blue).toFloat()
            val minC = minOf(red, green, blue).toFloat()
            sat[i] = if (maxC > 0f) (maxC - minC) / maxC else 0f
        }

        // Sample the four peripheral strips into coarse color buckets. The first pass
        // only takes every other pixel, the second takes all of them.
        val ring = max(4, min(mw, mh) / 28)
        /**
         * Acc holds a pixel count and channel sums so a bucket's mean color can be taken later.
         */
        data class Acc(var n: Int = 0, var r: Int = 0, var g: Int = 0, var b: Int = 0)
        val buckets = HashMap<Int, Acc>()
        /**
         * Pass 0 adds only pixels with even x+y and pass 1 adds every pixel, so half of the border
         * pixels are counted twice.
         */
        for (pass in 0..1) {
            for (y in 0 until mh) {
                for (x in 0 until mw) {
                    // ring is the border strip width, for example 420x560 gives max(4, 420/28) =
                    // 15 pixels.
                    val edge = x < ring || x >= mw - ring || y < ring || y >= mh - ring
                    if (!edge || (pass == 0 && (x + y) % 2 != 0)) continue
                    val pixel = pixels[y * mw + x]
                    // The key keeps the top 3 bits of red, 3 of green and 2 of blue, so there are
                    // at most 256 buckets.
                    val key = ((pixel ushr 16) and 0xE0) or ((pixel ushr 11) and 0x1C) or ((pixel ushr 6) and 0x03)
                    val acc = buckets.getOrPut(key) { Acc() }
                    acc.n++; acc.r += (pixel ushr 16) and 0xff; acc.g += (pixel ushr 8) and 0xff; acc.b += pixel and 0xff
                }
            }
        }
        /**
         * The mean colors of the 7 fullest buckets become the background reference colors, and the
         * fixed dark color is used only when no bucket exists.
         */
        val clusters = buckets.values.sortedByDescending { it.n }.take(7).map { acc ->
            floatArrayOf(acc.r.toFloat() / acc.n, acc.g.toFloat() / acc.n, acc.b.toFloat() / acc.n)
        }.ifEmpty { listOf(floatArrayOf(20f, 30f, 34f)) }

        val faces = detectFaces(work)
        val facePrior = FloatArray(mw * mh)
        var focusX: Float
        var focusY: Float
        val hasFace: Boolean
        if (faces.isNotEmpty()) {
            // Only the largest face counts, and its center, normalized and clamped to 0.05..0.95,
            // becomes the focus point.
            val f = faces.maxBy { it.width * it.height }
            focusX = (f.centerX / mw).coerceIn(0.05f, 0.95f)
            focusY = (f.centerY / mh).coerceIn(0.05f, 0.95f)
            hasFace = true
            // The ellipse reaches far below the face to cover the body. Example: face height 40 in
            // a 560-tall frame gives ryTop = max(60, 89.6) = 89.6 and ryBottom = max(156, 252) =
            // 252.
            val rx = max(f.width * 1.35f, mw * 0.10f)
            val ryTop = max(f.height * 1.5f, mh * 0.16f)
            val ryBottom = max(f.height * 3.9f, mh * 0.45f)
            for (y in 0 until mh) for (x in 0 until mw) {
                val nx = (x - f.centerX) / rx
                val ny = if (y < f.centerY) (y - f.centerY) / ryTop else (y - f.centerY) / ryBottom
                val d = nx * nx + ny * ny
                // The prior is 1 at the face center, about 0.18 at d = 1 and about 0.09 at d =
                // 1.4, then drops straight to 0 outside that.
                if (d < 1.4f) facePrior[y * mw + x] = exp(-d * 1.7f).coerceIn(0f, 1f)
            }
        } else {
            // Without a face, the focus sits at the horizontal center, a little below the middle.
            focusX = 0.5f; focusY = 0.55f; hasFace = false
        }

        val saliency = FloatArray(mw * mh)
        val edge = FloatArray(mw * mh)
        /**
         * The one-pixel border is skipped so that the neighbor reads idx±1 and idx±mw stay in
         * bounds. Border saliency and edge stay 0 until the blurs spread values into them.
         */
        for (y in 1 until mh - 1) for (x in 1 until mw - 1) {
            val idx = y * mw + x
            val pixel = pixels[idx]
            val red = (pixel shr 16) and 0xff
            val green = (pixel shr 8) and 0xff
            val blue = pixel and 0xff
            var minDistance = Float.MAX_VALUE
            for (cluster in clusters) {
                val dr = red - cluster[0]; val dg = green - cluster[1]; val db = blue - cluster[2]
                val d = sqrt((dr * dr + dg * dg + db * db).toFloat())
                if (d < minDistance) minDistance = d
            }
            // The distance to the nearest reference color saturates at 165, where
            // backgroundDistance reaches 1.
            val backgroundDistance = (minDistance / 165f).coerceIn(0f, 1f)
            // Central differences in both axes: luma gaps of 0.1 and 0.05 give (0.1+0.05)*3.4 =
            // 0.51.
            val contrast = (abs(luma[idx + 1] - luma[idx - 1]) + abs(luma[idx + mw] - luma[idx - mw])) * 3.4f
            edge[idx] = contrast.coerceIn(0f, 1f)
            // Weak spatial prior toward the center / lower center of the frame.
            val centerBias = exp(-(((x.toFloat() / mw - 0.5f) / 0.4f).let { it * it } + ((y.toFloat() / mh - 0.56f) / 0.43f).let { it * it }) * 0.95f).coerceIn(0f, 1f)
            val skin = if (red > 78 && green > 34 && blue > 18 && red > green + 9 && red > blue + 16 && abs(red - green) > 7 && sat[idx] > 0.10f && sat[idx] < 0.78f && luma[idx] > 0.16f) 1f else 0f
            val lowerBias = ((y.toFloat() / mh - 0.42f).coerceIn(0f, 1f)) * 0.10f
            // The fixed weights sum to 0.98, and lowerBias adds at most (1-0.42)*0.10 = 0.058 at
            // the bottom row, hence the clamp.
            saliency[idx] = (backgroundDistance * 0.32f + centerBias * 0.20f + edge[idx] * 0.14f + skin * 0.08f + facePrior[idx] * 0.24f + lowerBias).coerceIn(0f, 1f)
        }
        val blurredEdges = blurFloats(edge, mw, mh, 3, 2)
        /**
         * A blurred copy of the edge map is added at weight 0.08, which spreads contrast a few
         * pixels around edges.
         */
        for (i in saliency.indices) saliency[i] = (saliency[i] + blurredEdges[i] * 0.08f).coerceIn(0f, 1f)
        val smooth = blurFloats(saliency, mw, mh, 4, 2)
        /**
         * The smoothed values are copied back, so the threshold, the foreground/background split
         * and the depth strength all read the smoothed map.
         */
        System.arraycopy(smooth, 0, saliency, 0, saliency.size)

        val sorted = saliency.copyOf().sorted()
        // Threshold at a saliency quantile; with a face a larger share counts as foreground.
        val foregroundBudget = if (hasFace) 0.40f else 0.31f
        /**
         * Example: 10000 pixels with no face take index round(9999*0.69) = 6899, so about 31% of
         * pixels reach the threshold. Clamping to 0.13..0.62 can make the share larger or smaller
         * on flat maps.
         */
        val threshold = sorted[(sorted.lastIndex * (1f - foregroundBudget)).roundToInt().coerceIn(0, sorted.lastIndex)].coerceIn(0.13f, 0.62f)
        var mask = BooleanArray(mw * mh) { i -> saliency[i] >= threshold }

        // Prefer the person segmenter's mask, but only when its coverage and edge
        // clipping look plausible.
        var semanticPerson = false
        /**
         * The segmenter gets the full source, and its probability grid (width*height, row-major)
         * is sampled nearest-neighbor at each working pixel.
         */
        PersonSegmenter.segment(context, source)?.let { person ->
            val semantic = BooleanArray(mw * mh)
            var count = 0
            var cx = 0L
            var cy = 0L
            var edgeHits = 0
            for (y in 0 until mh) {
                val sy = ((y.toFloat() / mh) * person.height).toInt().coerceIn(0, person.height - 1)
                for (x in 0 until mw) {
                    val sx = ((x.toFloat() / mw) * person.width).toInt().coerceIn(0, person.width - 1)
                    if (person.probabilities[sy * person.width + sx] >= 0.5f) {
                        semantic[y * mw + x] = true
                        count++; cx += x; cy += y
                        // edgeHits counts mask pixels within 3px of the frame, and a high share
                        // means the segment mostly hugs the borders.
                        if (x < 3 || x >= mw - 3 || y < 3 || y >= mh - 3) edgeHits++
                    }
                }
            }
            val fraction = count.toFloat() / (mw * mh)
            val edgeRatio = if (count == 0) 1f else edgeHits.toFloat() / count
            // The mask is trusted only with coverage of 1.2% to 90%, fewer than 62% of its pixels
            // on the border, and, without a face, coverage under 66%.
            val trusted = fraction in 0.012f..0.90f && edgeRatio < 0.62f &&
                (hasFace || fraction < 0.66f)
            if (trusted) {
                mask = semantic
                // Without a face, focus moves to the segment's centroid so keepLargestComponent
                // favors that region.
                if (!hasFace && count > 0) {
                    focusX = (cx / count.toFloat() / mw).coerceIn(0.05f, 0.95f)
                    focusY = (cy / count.toFloat() / mh).coerceIn(0.05f, 0.95f)
                }
                semanticPerson = true
            }
        }

        // Morphological cleanup on the working mask, done on every path because the
        // foreground bitmap below is built from `mask`.
        var refined = mask
        /**
         * Dilate then erode at radius 2 closes small gaps, then erode then dilate at radius 1
         * removes isolated specks.
         */
        refined = morph(refined, mw, mh, true, 2)
        refined = morph(refined, mw, mh, false, 2)
        refined = morph(refined, mw, mh, false, 1)
        refined = morph(refined, mw, mh, true, 1)
        mask = keepLargestComponent(refined, mw, mh, focusX, focusY)
        mask = fillHoles(mask, mw, mh)
        var coverage = mask.count { it }.toFloat() / mask.size
        /**
         * If the result is too small or too large, the mask becomes a fixed ellipse covering about
         * π*0.29*0.39 ≈ 35% of the frame, and coverage is recomputed so the metadata reports the
         * ellipse.
         */
        val implausible = coverage < 0.012f || coverage > if (semanticPerson) 0.92f else 0.82f
        var usedGeometricFallback = false
        if (implausible) {
            usedGeometricFallback = true
            val cx = mw * 0.5f
            val cy = mh * 0.57f
            val rx = mw * 0.29f
            val ry = mh * 0.39f
            for (y in 0 until mh) for (x in 0 until mw) {
                val nx = (x - cx) / rx; val ny = (y - cy) / ry
                mask[y * mw + x] = nx * nx + ny * ny <= 1f
            }
            coverage = mask.count { it }.toFloat() / mask.size
        }

        /**
         * Opaque black marks foreground, so only the alpha channel carries the mask into blurMask.
         */
        val maskPixels = IntArray(mask.size) { i -> if (mask[i]) 0xFF000000.toInt() else 0 }
        val maskAlpha = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888).also {
            it.setPixels(maskPixels, 0, mw, 0, 0, mw, mh)
        }
        val feathered = BitmapUtils.blurMask(maskAlpha, 4, 2)
        val alphaRaw = IntArray(mw * mh)
        feathered.getPixels(alphaRaw, 0, mw, 0, 0, mw, mh)
        val softMask = IntArray(alphaRaw.size)
        // Smoothstep the feathered alpha: keeps anti-aliasing with a firmer core.
        for (i in alphaRaw.indices) {
            val a = ((alphaRaw[i] ushr 24) and 0xff) / 255f
            // Alpha at or below 0.12 becomes 0 and alpha at or above 0.84 becomes 1. For example,
            // a = 0.48 gives stepped = 0.5, and the smoothstep maps that to 0.5.
            val stepped = ((a - 0.12f) / 0.72f).coerceIn(0f, 1f)
            val smoothstep = stepped * stepped * (3f - 2f * stepped)
            softMask[i] = (smoothstep * 255f).roundToInt().coerceIn(0, 255)
        }
        maskAlpha.recycle(); feathered.recycle()

        // Depth strength follows the saliency gap between subject and background.
        var subjectScore = 0f; var backgroundScore = 0f; var subjectCount = 0; var backgroundCount = 0
        /**
         * A pixel counts as subject when its soft alpha exceeds 100 of 255.
         */
        for (i in softMask.indices) if (softMask[i] > 100) { subjectScore += saliency[i]; subjectCount++ } else { backgroundScore += saliency[i]; backgroundCount++ }
        val localContrast = subjectScore / max(1, subjectCount) - backgroundScore / max(1, backgroundCount)
        /**
         * Example: localContrast 0.1 gives 0.32 + 0.42 = 0.74. The fallback cap comes first, so a
         * face floor (0.62) or segmenter floor (0.74) still overrides it.
         */
        var adaptive = (0.32f + localContrast * 4.2f).coerceIn(0.18f, 0.96f)
        if (usedGeometricFallback) adaptive = minOf(adaptive, 0.32f)
        if (hasFace) adaptive = max(adaptive, 0.62f)
        if (semanticPerson) adaptive = max(adaptive, 0.74f)

        var x0 = mw; var y0 = mh; var x1 = 0; var y1 = 0
        for (y in 0 until mh) for (x in 0 until mw) if (softMask[y * mw + x] > 90) {
            if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y
        }

        // Cap the output at 1600px on the long side.
        val maxSide = 1600f
        /**
         * Example: 4000x3000 gives scale 0.4 and an output of 1600x1200. Smaller photos are never
         * shrunk, and the output width has a floor of 320.
         */
        val scale = min(1f, maxSide / max(source.width, source.height))
        val outW = (source.width * scale).roundToInt().coerceAtLeast(320)
        val outH = (source.height * scale).roundToInt().coerceAtLeast(1)
        val scaledSource = Bitmap.createScaledBitmap(source, outW, outH, true)
        /**
         * The soft mask is upscaled bilinearly and its alpha is spliced onto the source's RGB, so
         * the foreground edges stay feathered at full size.
         */
        val scaledMask = Bitmap.createScaledBitmap(alphaMapFor(softMask, mw, mh), outW, outH, true)
        val outPixels = IntArray(outW * outH); val outAlpha = IntArray(outW * outH)
        scaledSource.getPixels(outPixels, 0, outW, 0, 0, outW, outH)
        scaledMask.getPixels(outAlpha, 0, outW, 0, 0, outW, outH)
        for (i in outPixels.indices) outPixels[i] = ((outAlpha[i] ushr 24) shl 24) or (outPixels[i] and 0x00FFFFFF)
        val foreground = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888).also { it.setPixels(outPixels, 0, outW, 0, 0, outW, outH) }
        if (scaledSource !== source) scaledSource.recycle()
        scaledMask.recycle()

        /**
         * The background keeps the output aspect at a width between 320 and 1000.
         */
        val bgW = min(outW, 1000).coerceAtLeast(320)
        val bgH = (bgW.toFloat() * outH / outW).roundToInt().coerceAtLeast(1)
        val bgSource = Bitmap.createScaledBitmap(source, bgW, bgH, true)
        val background = BitmapUtils.blur(bgSource, 17, 4)
        /**
         * The blur may return its input, and the scaling may return the caller's source, so the
         * blur source is recycled only when it is neither the blurred result nor the source.
         */
        if (bgSource !== background && bgSource !== source) bgSource.recycle()

        /**
         * The width works out to 160, and the height is mh*160/mw: 420x560 gives 160x213.
         */
        val previewMask = Bitmap.createBitmap(max(1, (mw * (160f / mw)).roundToInt()), max(1, (mh * (160f / mw)).roundToInt()), Bitmap.Config.ARGB_8888)
        Canvas(previewMask).apply {
            drawColor(Color.rgb(8, 14, 18))
            val overlay = alphaMapFor(softMask, mw, mh)
            // SRC_IN tints the mask's shape with a single color, drawn over the dark fill.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = PorterDuffColorFilter(Color.rgb(170, 231, 222), PorterDuff.Mode.SRC_IN) }
            drawBitmap(Bitmap.createScaledBitmap(overlay, previewMask.width, previewMask.height, true), 0f, 0f, paint)
            overlay.recycle()
        }
        /**
         * coverage here is the final value, including the fallback ellipse, and focus is the last
         * focus, which may come from the face or the segment centroid.
         */
        val meta = DepthMeta(adaptive, hasFace, coverage, focusX, focusY, System.currentTimeMillis(), source.width, source.height, 0, semanticPerson)
        /**
         * The working bitmap is recycled last because the face detection and pixel reads above
         * depend on it.
         */
        if (work !== source) work.recycle()
        Result(foreground, background, previewMask, meta)
    }

    /**
     * Coordinates and sizes are in pixels of the bitmap given to detectFaces.
     */
    internal data class DetectedFace(val centerX: Float, val centerY: Float, val width: Float, val height: Float)

    private fun alphaMapFor(alpha: IntArray, w: Int, h: Int): Bitmap {
        /**
         * The alpha values must already lie in 0..255, and the RGB is a fixed near-white.
         */
        val pixels = IntArray(alpha.size) { i -> (alpha[i] shl 24) or 0x00F6FBFA }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(pixels, 0, w, 0, 0, w, h) }
    }

    /**
     * runCatching turns any failure into an empty list, so analyze then proceeds as if there were
     * no face.
     */
    internal fun detectFaces(bitmap: Bitmap): List<DetectedFace> = runCatching {
        // Android's face detector requires RGB_565 and even dimensions.
        var input = if (bitmap.config == Bitmap.Config.RGB_565) bitmap else bitmap.copy(Bitmap.Config.RGB_565, false)
        // and -2 clears the lowest bit, rounding down to even: 421 becomes 420.
        val w = input.width and -2; val h = input.height and -2
        if (w != input.width || h != input.height) {
            val cropped = Bitmap.createBitmap(input, 0, 0, w, h)
            if (input !== bitmap) input.recycle()
            input = cropped
        }
        // At most 3 faces are reported, and count limits the non-null entries used.
        val detector = FaceDetector(input.width, input.height, 3)
        val found = arrayOfNulls<FaceDetector.Face>(3)
        val count = detector.findFaces(input, found)
        found.filterNotNull().take(count).map { face ->
            val midpoint = PointF()
            face.getMidPoint(midpoint)
            val eyeDistance = face.eyesDistance().coerceAtLeast(input.width * 0.025f)
            // Expand from the eye midpoint to an approximate head box.
            DetectedFace(midpoint.x, midpoint.y + eyeDistance * 0.55f, eyeDistance * 2.15f, eyeDistance * 2.75f)
        }.also { if (input !== bitmap) input.recycle() }
    }.getOrDefault(emptyList())

    /**
     * Square window of side 2*radius+1 with clamped coordinates, so border pixels repeat. Dilation
     * gives true if any window pixel is true, erosion gives false if any is false, and radius 0
     * returns a copy.
     */
    internal fun morph(input: BooleanArray, w: Int, h: Int, dilate: Boolean, radius: Int): BooleanArray {
        if (radius <= 0) return input.copyOf()
        val out = BooleanArray(input.size)
        for (y in 0 until h) for (x in 0 until w) {
            var value = !dilate
            for (yy in (y - radius)..(y + radius)) {
                val py = yy.coerceIn(0, h - 1)
                for (xx in (x - radius)..(x + radius)) {
                    val px = xx.coerceIn(0, w - 1)
                    if (dilate && input[py * w + px]) { value = true; break }
                    if (!dilate && !input[py * w + px]) { value = false; break }
                }
                // Once the value is decided, the row loop stops early.
                if ((dilate && value) || (!dilate && !value)) break
            }
            out[y * w + x] = value
        }
        return out
    }

    /**
     * Four-connected flood fill with an explicit stack. Pixels are labeled as they are pushed, so
     * each is pushed once and a stack of mask.size always suffices. Score is size times proximity,
     * where proximity is 1 at the focus and 0.5 at 0.45*max(w,h) away. Example: 5000 pixels at
     * that distance score 2500.
     */
    internal fun keepLargestComponent(mask: BooleanArray, w: Int, h: Int, focusX: Float, focusY: Float): BooleanArray {
        val labels = IntArray(mask.size) { -1 }
        val stack = IntArray(mask.size)
        var best = -1; var bestScore = -1.0; var count = 0
        var label = 0
        for (start in mask.indices) if (mask[start] && labels[start] == -1) {
            val previousCount = count
            count = 0
            var top = 0; stack[top++] = start; labels[start] = label
            var sx = 0L; var sy = 0L
            while (top > 0) {
                val idx = stack[--top]; count++
                val x = idx % w; val y = idx / w; sx += x; sy += y
                if (x > 0 && mask[idx - 1] && labels[idx - 1] == -1) { labels[idx - 1] = label; stack[top++] = idx - 1 }
                if (x < w - 1 && mask[idx + 1] && labels[idx + 1] == -1) { labels[idx + 1] = label; stack[top++] = idx + 1 }
                if (y > 0 && mask[idx - w] && labels[idx - w] == -1) { labels[idx - w] = label; stack[top++] = idx - w }
                if (y < h - 1 && mask[idx + w] && labels[idx + w] == -1) { labels[idx + w] = label; stack[top++] = idx + w }
            }
            val componentSize = count
            val dx = sx / componentSize.toFloat() - focusX * w
            val dy = sy / componentSize.toFloat() - focusY * h
            val distance = sqrt(dx * dx + dy * dy)
            val proximity = 1.0 / (1.0 + distance / (max(w, h) * 0.45))
            val score = componentSize * proximity
            // Restoring count when the component loses keeps count equal to the best component's
            // size after the loop.
            if (score > bestScore) { best = label; bestScore = score } else count = previousCount
            label++
        }
        if (best < 0) return mask
        val out = BooleanArray(mask.size) { labels[it] == best }
        // A winner under 0.4% of the pixels leaves the mask unchanged, for example under 940.8
        // pixels at 420x560.
        return if (count < mask.size * 0.004) mask else out
    }

    /**
     * Flood-fills false pixels reachable from the frame border, and any false pixel left unreached
     * is enclosed and turns true.
     */
    internal fun fillHoles(mask: BooleanArray, w: Int, h: Int): BooleanArray {
        val seen = BooleanArray(mask.size); val stack = IntArray(mask.size)
        var size = 0
        fun push(i: Int) { if (!mask[i] && !seen[i]) { seen[i] = true; stack[size++] = i } }
        for (x in 0 until w) { push(x); push((h - 1) * w + x) }
        for (y in 0 until h) { push(y * w); push(y * w + w - 1) }
        while (size > 0) {
            val idx = stack[--size]; val x = idx % w; val y = idx / w
            if (x > 0) push(idx - 1); if (x < w - 1) push(idx + 1)
            if (y > 0) push(idx - w); if (y < h - 1) push(idx + w)
        }
        return BooleanArray(mask.size) { mask[it] || !seen[it] }
    }

    /**
     * Separable box blur, horizontal into temp and then vertical back into input, with clamped
     * edges. Repeating passes approximates a smoother kernel, and src stays untouched because it
     * is copied.
     */
    internal fun blurFloats(src: FloatArray, w: Int, h: Int, radius: Int, passes: Int): FloatArray {
        var input = src.copyOf(); val temp = FloatArray(input.size)
        repeat(passes) {
            // The running sum slides the window by adding the pixel at x+radius+1 and removing the
            // one at x-radius, so each row costs O(w) whatever the radius.
            for (y in 0 until h) { var sum = 0f; for (x in -radius..radius) sum += input[y * w + x.coerceIn(0, w - 1)]; for (x in 0 until w) { temp[y * w + x] = sum / (radius * 2 + 1); sum += input[y * w + (x + radius + 1).coerceIn(0, w - 1)] - input[y * w + (x - radius).coerceIn(0, w - 1)] } }
            for (x in 0 until w) { var sum = 0f; for (y in -radius..radius) sum += temp[y.coerceIn(0, h - 1) * w + x]; for (y in 0 until h) { input[y * w + x] = sum / (radius * 2 + 1); sum += temp[(y + radius + 1).coerceIn(0, h - 1) * w + x] - temp[(y - radius).coerceIn(0, h - 1) * w + x] } }
        }
        return input
    }
}
