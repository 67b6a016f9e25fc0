/*
 * Holds one immutable snapshot of screen state: the scene list and selection, decoded images,
 * depth flags and metadata, loading and import progress, message and orientation. Every field has
 * a default, so LumaUiState() describes the empty starting screen.
 */
package com.tellanex.ambient

import androidx.compose.ui.graphics.ImageBitmap
import com.tellanex.ambient.data.DepthMeta
import com.tellanex.ambient.data.ImportProgress
import com.tellanex.ambient.data.SceneItem

data class LumaUiState(
    val scenes: List<SceneItem> = emptyList(),
    val selectedScene: SceneItem? = null,
    val image: ImageBitmap? = null,
    val foreground: ImageBitmap? = null,
    val background: ImageBitmap? = null,
    val glassBackdrop: ImageBitmap? = null,
    val depthMeta: DepthMeta? = null,
    val depthLoading: Boolean = false,
    val depthReady: Boolean = false,
    val depthKey: String? = null,
    val loading: Boolean = false,
    val loadError: String? = null,
    val importing: ImportProgress = ImportProgress(),
    val message: String? = null,
    val portrait: Boolean = false,
)
