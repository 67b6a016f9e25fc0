/*
 * Keeps two scene lists: builtin scenes read from a bundled JSON asset (with a hardcoded fallback)
 * and user scenes imported from gallery photos. Imported photos are re-encoded as JPEG files under
 * the app's private "scenes" directory, and their metadata is stored as one JSON array string in
 * SharedPreferences. The user list lives in a StateFlow that is filled once at construction.
 * Import and delete change that flow first and then rewrite the whole stored array. Bitmap loading
 * reads from assets for builtins and from the saved file for user scenes.
 */
package com.tellanex.ambient.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.tellanex.ambient.util.BitmapUtils
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class SceneRepository(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("luma.scenes", Context.MODE_PRIVATE)
    private val scenesDir = File(context.filesDir, "scenes").apply { mkdirs() }

    /**
     * Filled during construction from prefs, so prefs must be declared above this field.
     */
    private val _userScenes = MutableStateFlow(loadUserScenes())
    val userScenes: StateFlow<List<SceneItem>> = _userScenes.asStateFlow()
    /**
     * Resolved on first access, which reads the asset on the calling thread.
     */
    val builtinScenes: List<SceneItem> by lazy { loadBuiltins() }

    fun allScenes(): List<SceneItem> = builtinScenes + _userScenes.value

    /**
     * An unknown or deleted id resolves to the first builtin. loadBuiltins never returns an empty
     * list, so this is not null.
     */
    fun findScene(id: String): SceneItem? = allScenes().firstOrNull { it.id == id } ?: builtinScenes.firstOrNull()

    /** Wallpaper asset for a builtin scene in the requested orientation; null for user scenes. */
    fun assetPath(scene: SceneItem, portrait: Boolean): String? {
        if (scene.kind != SceneKind.BUILTIN) return null
        val slug = scene.assetName ?: return null
        val orientation = if (portrait) "port" else "land"
        // For example, slug "rain" with portrait true gives "scenes/rain_port.webp".
        return "scenes/${slug}_$orientation.webp"
    }

    /** Decode + downscale a scene bitmap on the IO dispatcher. */
    suspend fun loadBitmap(scene: SceneItem, portrait: Boolean, maxSize: Int = 2560): Bitmap? = withContext(Dispatchers.IO) {
        when (scene.kind) {
            // A user scene whose file no longer exists yields null instead of a decode error.
            SceneKind.BUILTIN -> assetPath(scene, portrait)?.let { BitmapUtils.decodeAsset(context, it, maxSize) }
            else -> scene.filePath?.takeIf { File(it).exists() }?.let { BitmapUtils.decodeFile(it, maxSize) }
        }
    }

    /** Import gallery photos into managed storage. Returns the added scenes. */
    suspend fun importUris(
        uris: List<Uri>,
        onProgress: (done: Int, total: Int, label: String) -> Unit,
    ): List<SceneItem> = withContext(Dispatchers.IO) {
        val added = mutableListOf<SceneItem>()
        uris.forEachIndexed { index, uri ->
            onProgress(index + 1, uris.size, "我的照片")
            // Each URI is wrapped on its own, so one failed photo is logged and the rest still
            // import. A null decode is skipped without a log entry.
            runCatching {
                BitmapUtils.decodeUri(context, uri, maxDim = 2560)?.let { bitmap ->
                    val id = "user:${UUID.randomUUID().toString().take(8)}"
                    val out = File(scenesDir, "${id.replace(':', '_')}.jpg")
                    val saved = BitmapUtils.saveSceneJpeg(bitmap, out, quality = 93)
                    val title = BitmapUtils.displayName(context, uri)
                        .ifBlank { "我的照片 ${_userScenes.value.size + added.size + 1}" }
                    // Only the file size is needed after saving, so the bitmap is freed here. A
                    // failed save leaves a possibly partial file without a scene entry.
                    bitmap.recycle()
                    if (saved) {
                        added += SceneItem(
                            id = id,
                            title = title.take(28),
                            subtitle = "我的图片 · ${out.length() / 1024} KB",
                            kind = SceneKind.USER,
                            filePath = out.absolutePath,
                            createdAt = System.currentTimeMillis(),
                        )
                    }
                }
            }.onFailure { Log.w("LumaImport", "Could not import $uri: ${it.message}", it) }
        }
        // The flow is published once per batch, and storage is only rewritten when at least one
        // photo succeeded.
        if (added.isNotEmpty()) {
            _userScenes.value = _userScenes.value + added
            persistUserScenes()
        }
        added
    }

    /** Remove a user scene (file + related cached depth map). Builtins are never removable. */
    suspend fun deleteScene(scene: SceneItem): Boolean = withContext(Dispatchers.IO) {
        // Builtin scenes return false without touching files or state.
        if (scene.kind != SceneKind.USER) return@withContext false
        // The result of the file delete is ignored, so the scene is removed from the list even if
        // the delete fails.
        scene.filePath?.let { File(it).delete() }
        DepthStore.delete(context, scene.id)
        _userScenes.value = _userScenes.value.filterNot { it.id == scene.id }
        persistUserScenes()
        true
    }

    private fun persistUserScenes() {
        val array = JSONArray()
        _userScenes.value.forEach { scene ->
            array.put(JSONObject().apply {
                put("id", scene.id); put("title", scene.title); put("subtitle", scene.subtitle)
                put("path", scene.filePath); put("createdAt", scene.createdAt)
            })
        }
        // Rewrites the entire list each time. assetName and kind are not stored, and apply()
        // commits asynchronously.
        prefs.edit().putString(KEY_USER, array.toString()).apply()
    }

    private fun loadUserScenes(): List<SceneItem> {
        val raw = prefs.getString(KEY_USER, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                val path = obj.optString("path")
                // Entries whose image file is gone are dropped in memory. The stored JSON keeps
                // them until the next persist.
                if (path.isBlank() || !File(path).exists()) return@mapNotNull null
                SceneItem(
                    id = obj.optString("id"),
                    title = obj.optString("title", "我的照片"),
                    subtitle = obj.optString("subtitle", "我的图片"),
                    kind = SceneKind.USER,
                    filePath = path,
                    createdAt = obj.optLong("createdAt"),
                )
            }
        }.getOrElse { emptyList() }
    }

    private fun loadBuiltins(): List<SceneItem> {
        val fallback = listOf(
            SceneItem("builtin:vigil", "雾山守夜", "极光与守夜人", SceneKind.BUILTIN, "vigil"),
            SceneItem("builtin:rain", "雨落长街", "夜色与玻璃", SceneKind.BUILTIN, "rain"),
            SceneItem("builtin:dunes", "月升沙丘", "暖色荒野", SceneKind.BUILTIN, "dunes"),
        )
        // A missing asset, malformed JSON or missing required field falls back to the hardcoded
        // three. So does an empty "scenes" array.
        return runCatching {
            val text = context.assets.open("scenes/scenes.json").bufferedReader().use { it.readText() }
            val array = JSONObject(text).getJSONArray("scenes")
            (0 until array.length()).map { i ->
                val item = array.getJSONObject(i)
                // The raw asset id serves as assetName, which assetPath turns into the file name.
                SceneItem("builtin:${item.getString("id")}", item.getString("title"), item.optString("subtitle"), SceneKind.BUILTIN, item.getString("id"))
            }
        }.getOrElse { fallback }.ifEmpty { fallback }
    }

    companion object {
        private const val KEY_USER = "user_scenes"
    }
}
