/*
 * Persists one photo's depth assets as four files in the app's internal depth directory, each
 * named from a sanitised key plus a fixed suffix. save writes the foreground, the background, an
 * optional mask and a JSON meta record, then returns their paths. load rebuilds a DepthAssets from
 * those files without decoding any image, and loadBitmaps decodes the two required images
 * afterwards. delete removes all four files for a key.
 */
package com.tellanex.ambient.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.json.JSONObject

/** 深度资产的落盘管理：内部存储 / depth /。 */
object DepthStore {

    /**
     * Creates the depth directory on every call, so callers never have to create it first; the
     * mkdirs result is ignored.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, "depth").apply { mkdirs() }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen with an
     * underscore, so a key can't add path separators: for example, "a/b c" becomes "a_b_c".
     */
    private fun safe(key: String) = key.replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun foregroundFile(context: Context, key: String) =
        File(dir(context), "${safe(key)}_fg.png")

    fun backgroundFile(context: Context, key: String) =
        File(dir(context), "${safe(key)}_bg.jpg")

    fun maskFile(context: Context, key: String) =
        File(dir(context), "${safe(key)}_mask.png")

    fun metaFile(context: Context, key: String) =
        File(dir(context), "${safe(key)}_meta.json")

    fun load(context: Context, key: String): DepthAssets? {
        val meta = metaFile(context, key)
        val fg = foregroundFile(context, key)
        val bg = backgroundFile(context, key)
        // The mask is optional, but a missing meta, foreground or background file means there are
        // no usable assets, so the result is null.
        if (!meta.exists() || !fg.exists() || !bg.exists()) return null
        // Malformed JSON yields null. Absent fields fall back to defaults such as 0.5 confidence,
        // centred focus and a 0.3 subject area.
        return runCatching {
            val json = JSONObject(meta.readText())
            DepthAssets(
                foregroundPath = fg.absolutePath,
                backgroundPath = bg.absolutePath,
                maskPath = maskFile(context, key).takeIf { it.exists() }?.absolutePath,
                meta = DepthMeta(
                    confidence = json.optDouble("confidence", 0.5).toFloat(),
                    faceFound = json.optBoolean("faceFound", false),
                    subjectArea = json.optDouble("subjectArea", 0.3).toFloat(),
                    focusX = json.optDouble("focusX", 0.5).toFloat(),
                    focusY = json.optDouble("focusY", 0.5).toFloat(),
                    analyzedAt = json.optLong("analyzedAt"),
                    sourceWidth = json.optInt("sourceWidth"),
                    sourceHeight = json.optInt("sourceHeight"),
                    version = json.optInt("version", 1),
                    mlUsed = json.optBoolean("mlUsed", false),
                ),
            )
        }.getOrNull()
    }

    /** 写入透明前景 + 完整背景 + mask 预览 + meta。 */
    fun save(
        context: Context,
        key: String,
        foreground: Bitmap,
        background: Bitmap,
        maskPreview: Bitmap?,
        meta: DepthMeta,
    ): DepthAssets? {
        // Any IO or compression failure returns null instead of throwing.
        return runCatching {
            val fgFile = foregroundFile(context, key)
            val bgFile = backgroundFile(context, key)
            fgFile.outputStream().use { foreground.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The foreground stays lossless PNG to keep its transparency, while the opaque
            // background uses JPEG at quality 90.
            bgFile.outputStream().use { background.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The mask file is only written when a preview is given; otherwise maskPath is null.
            val maskPath = maskPreview?.let {
                val m = maskFile(context, key)
                m.outputStream().use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }
                m.absolutePath
            }
            // Meta is written last, so a first save that fails earlier leaves no meta file and
            // load returns null. Floats are stored as doubles and narrowed back on load.
            metaFile(context, key).writeText(
                JSONObject().apply {
                    put("confidence", meta.confidence.toDouble())
                    put("faceFound", meta.faceFound)
                    put("subjectArea", meta.subjectArea.toDouble())
                    put("focusX", meta.focusX.toDouble())
                    put("focusY", meta.focusY.toDouble())
                    put("analyzedAt", meta.analyzedAt)
                    put("sourceWidth", meta.sourceWidth)
                    put("sourceHeight", meta.sourceHeight)
                    put("version", meta.version)
                    put("mlUsed", meta.mlUsed)
                }.toString(),
            )
            DepthAssets(
                foregroundPath = fgFile.absolutePath,
                backgroundPath = bgFile.absolutePath,
                maskPath = maskPath,
                meta = meta,
            )
        }.getOrNull()
    }

    /**
     * Decodes full-size images and returns null if either file can't be decoded.
     */
    fun loadBitmaps(assets: DepthAssets): Pair<Bitmap, Bitmap>? {
        val fg = BitmapFactory.decodeFile(assets.foregroundPath) ?: return null
        val bg = BitmapFactory.decodeFile(assets.backgroundPath) ?: return null
        return fg to bg
    }

    /**
     * Delete results are ignored, so files that are already absent cause no error.
     */
    fun delete(context: Context, key: String) {
        foregroundFile(context, key).delete()
        backgroundFile(context, key).delete()
        maskFile(context, key).delete()
        metaFile(context, key).delete()
    }
}
