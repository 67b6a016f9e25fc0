/*
 * Runs a bundled segmentation model on one bitmap and returns a person probability map at the
 * model's input resolution. Each call loads the model from assets, builds a two-thread
 * interpreter, checks the input tensor, then scales the bitmap and packs its RGB values. It runs
 * inference and converts the output to probabilities in one of two branches, chosen by element
 * count. Any shape or type mismatch logs a warning and returns null, and any thrown exception is
 * logged and also gives null.
 */
package com.tellanex.ambient.depth

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import kotlin.math.exp

/**
 * Full-frame person segmentation using DeepLabV3 257x257.
 *
 * A 21-class output is reduced per pixel to its best class; the person class is
 * channel 15. A one-channel probability output is accepted as well.
 */
object PersonSegmenter {
    private const val TAG = "LumaSegmenter"
    private const val MODEL = "models/deeplabv3_257.tflite"
    private const val PERSON_CLASS = 15

    /**
     * Holds a row-major mask of width times height values in [0,1], the fraction of pixels counted
     * as person, and the largest value in the mask.
     */
    data class Result(
        val probabilities: FloatArray,
        val width: Int,
        val height: Int,
        val areaFraction: Float,
        val maxProbability: Float,
    )

    /**
     * The returns inside the interpreter block exit segment itself, and use still closes the
     * interpreter on those paths.
     */
    fun segment(
        context: Context,
        bitmap: Bitmap,
    ): Result? = runCatching {
        val model = context.assets.open(MODEL).use { it.readBytes() }
        /**
         * The interpreter takes the model as a direct buffer in native byte order, and rewinding
         * after put moves the position back to zero so the whole model is read.
         */
        val buffer = ByteBuffer.allocateDirect(model.size).order(ByteOrder.nativeOrder())
        buffer.put(model)
        buffer.rewind()

        Interpreter(
            buffer,
            Interpreter.Options().apply {
                setNumThreads(2)
            },
        ).use { interpreter ->
            val inTensor = interpreter.getInputTensor(0)
            val inShape = inTensor.shape()
            // Only the last dimension is checked; height and width come from dimensions 1 and 2,
            // so the bitmap is scaled to whatever size the model declares.
            if (inShape.size != 4 || inShape[3] != 3) {
                Log.w(TAG, "Unexpected input tensor: ${inShape.contentToString()} ${inTensor.dataType()}")
                return null
            }
            val inH = inShape[1]
            val inW = inShape[2]
            val scaled = Bitmap.createScaledBitmap(bitmap, inW, inH, true)
            val pixels = IntArray(inW * inH)
            scaled.getPixels(pixels, 0, inW, 0, 0, inW, inH)
            // createScaledBitmap can return the source itself when the size already matches, and
            // recycling it then would free the caller's bitmap.
            if (scaled !== bitmap) scaled.recycle()

            // Write RGB in the representation the input tensor asks for:
            // normalized floats or raw bytes.
            val inBuffer = ByteBuffer.allocateDirect(inTensor.numBytes()).order(ByteOrder.nativeOrder())
            when (inTensor.dataType()) {
                DataType.FLOAT32 -> for (px in pixels) {
                    // Pixels are packed ARGB ints, with red in bits 16–23, green in 8–15 and blue
                    // in 0–7, and alpha is dropped; float input is scaled to [0,1], so 0x80
                    // becomes about 0.502.
                    inBuffer.putFloat(((px shr 16) and 0xFF) / 255f)
                    inBuffer.putFloat(((px shr 8) and 0xFF) / 255f)
                    inBuffer.putFloat((px and 0xFF) / 255f)
                }
                DataType.UINT8 -> for (px in pixels) {
                    inBuffer.put(((px shr 16) and 0xFF).toByte())
                    inBuffer.put(((px shr 8) and 0xFF).toByte())
                    inBuffer.put((px and 0xFF).toByte())
                }
                else -> {
                    Log.w(TAG, "Unsupported input type: ${inTensor.dataType()}")
                    return null
                }
            }
            // The puts left the position at the end, so rewind lets inference read from the first
            // value.
            inBuffer.rewind()

            val outTensor = interpreter.getOutputTensor(0)
            val outShape = outTensor.shape()
            // This is the product of all dimensions, e.g. [1,257,257,21] gives 1,387,029 floats,
            // which selects the 21-class branch below.
            val outCount = outShape.fold(1) { acc, n -> acc * n }
            if (outTensor.dataType() != DataType.FLOAT32) {
                Log.w(TAG, "Unsupported output type: ${outTensor.dataType()}")
                return null
            }
            val outBuffer = ByteBuffer.allocateDirect(outCount * 4).order(ByteOrder.nativeOrder())
            interpreter.run(inBuffer, outBuffer)
            outBuffer.rewind()

            val prob = FloatArray(inW * inH)
            var positive = 0
            var maxProb = 0f
            when (outCount) {
                inW * inH * 21 -> {
                    // The 21 scores of each pixel are contiguous, so floats are read pixel by
                    // pixel with classes innermost.
                    repeat(inW * inH) { i ->
                        var bestClass = 0
                        // Starting below every finite score means class 0 always wins its first
                        // comparison, and strict greater-than keeps the lower class on ties.
                        var bestLogit = -Float.MAX_VALUE
                        repeat(21) { cls ->
                            val logit = outBuffer.float
                            if (logit > bestLogit) {
                                bestLogit = logit
                                bestClass = cls
                            }
                        }
                        // The mask here is hard: it is 1 only where class 15 scores highest, so
                        // maxProbability is 1 if any pixel is a person and 0 otherwise.
                        val personProb = if (bestClass == PERSON_CLASS) 1f else 0f
                        prob[i] = personProb
                        if (personProb > 0f) positive++
                        if (bestClass == PERSON_CLASS) maxProb = 1f
                    }
                }
                inW * inH -> {
                    // Single-channel output: values well outside [0,1] are treated as logits
                    // and passed through sigmoid, the rest are clamped to [0,1].
                    repeat(inW * inH) { i ->
                        val raw = outBuffer.float
                        val p = when {
                            // For example, raw 2.0 becomes about 0.881, raw 0.7 stays 0.7, and raw
                            // -0.03 clamps to 0.
                            raw < -0.05f || raw > 1.05f -> 1f / (1f + exp(-raw))
                            else -> raw.coerceIn(0f, 1f)
                        }
                        prob[i] = p
                        if (p >= 0.5f) positive++
                        if (p > maxProb) maxProb = p
                    }
                }
                else -> {
                    Log.w(TAG, "Unexpected output shape ${outShape.contentToString()}")
                    return null
                }
            }

            // For example, 16,512 positive pixels out of 66,049 in a 257x257 mask gives an area of
            // about 0.250.
            val area = positive.toFloat() / prob.size
            Log.i(TAG, "Person mask ${inW}x$inH area=${"%.3f".format(area)} max=${"%.3f".format(maxProb)}")
            Result(prob, inW, inH, area, maxProb)
        }
    }.onFailure { Log.w(TAG, "Person segmentation failed: ${it.message}", it) }.getOrNull()
}
