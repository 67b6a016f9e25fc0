/*
 * Loads a scene thumbnail bitmap on the IO dispatcher, choosing between a packaged asset and a
 * stored file by scene kind.
 */
package com.tellanex.ambient.ui

import android.content.Context
import android.graphics.Bitmap
import com.tellanex.ambient.data.SceneItem
import com.tellanex.ambient.data.SceneKind
import com.tellanex.ambient.util.BitmapUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSceneThumb(scene: SceneItem, context: Context): Bitmap? = withContext(Dispatchers.IO) {
    if (scene.kind == SceneKind.BUILTIN) {
        // The asset path is built from the scene's name, e.g. assetName "lake" reads
        // scenes/lake_land.webp.
        BitmapUtils.decodeAsset(context, "scenes/${scene.assetName}_land.webp", 520)
    } else {
        BitmapUtils.decodeFile(scene.filePath ?: "", 520)
    }
}
