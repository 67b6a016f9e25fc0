package com.tellanex.ambient.data

import android.content.Context
import java.io.File
import org.json.JSONObject

/** 深度资产的落盘管理：内部存储 / depth /。 */
object DepthStore {

    /**
     * Called by every file helper, so the directory is recreated if missing.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, "depth").apply { mkdirs() }

    /**
     * Anything outside A-Za-z0-9._- becomes "_", keeping ids from adding path separators; distinct
     * ids can collide, e.g. "a/b" and "a:b" both map to "a_b".
     */
    private fun safe(sceneId: String) = sceneId.replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun foregroundFile(context: Context, sceneId: String) =
        File(dir(context), "${safe(sceneId)}_fg.png")

    fun backgroundFile(context: Context, sceneId: String) =
        File(dir(context), "${safe(sceneId)}_bg.jpg")

    fun maskFile(context: Context, sceneId: String) =
        File(dir(context), "${safe(sceneId)}_mask.png")

    fun metaFile(context: Context, sceneId: String) =
        File(dir(context), "${safe(sceneId)}_meta.json")

    fun load(context: Context, sceneId: String): DepthAssets? {
        val meta = metaFile(context, sceneId)
        val fg = foregroundFile(context, sceneId)
        val bg = backgroundFile(context, sceneId)
        // Meta, foreground and background are required; the mask alone is optional.
        if (!meta.exists() || !fg.exists() || !bg.exists()) return null
        // Unreadable or malformed meta JSON yields null instead of throwing.
        return runCatching {
            val json = JSONObject(meta.readText())
            DepthAssets(
                foregroundPath = fg.absolutePath,
                backgroundPath = bg.absolutePath,
                maskPath = maskFile(context, sceneId).takeIf { it.exists() }?.absolutePath,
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
        sceneId: String,
        foreground: android.graphics.Bitmap,
        background: android.graphics.Bitmap,
        maskPreview: android.graphics.Bitmap?,
        meta: DepthMeta,
    ): DepthAssets? {
        // Any write or compress failure returns null, but files already written stay on disk.
        return runCatching {
            val fgFile = foregroundFile(context, sceneId)
            val bgFile = backgroundFile(context, sceneId)
            // PNG keeps the foreground's transparency; the quality value does not apply to PNG.
            fgFile.outputStream().use { foreground.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            bgFile.outputStream().use { background.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
            val maskPath = maskPreview?.let {
                val m = maskFile(context, sceneId)
                m.outputStream().use { out -> it.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out) }
                m.absolutePath
            }
            // Meta is written after the images, and load needs all three files.
            metaFile(context, sceneId).writeText(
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
     * Returns null if either file fails to decode.
     */
    fun loadBitmaps(assets: DepthAssets): Pair<android.graphics.Bitmap, android.graphics.Bitmap>? {
        val fg = android.graphics.BitmapFactory.decodeFile(assets.foregroundPath) ?: return null
        val bg = android.graphics.BitmapFactory.decodeFile(assets.backgroundPath) ?: return null
        return fg to bg
    }

    /**
     * Missing files are skipped silently, since each delete result is ignored.
     */
    fun delete(context: Context, sceneId: String) {
        foregroundFile(context, sceneId).delete()
        backgroundFile(context, sceneId).delete()
        maskFile(context, sceneId).delete()
        metaFile(context, sceneId).delete()
    }
}
