/*
 * Bundles tint, accent and rim colors of one glass tone.
 */
package com.tellanex.ambient.ui

import androidx.compose.ui.graphics.Color

internal data class GlassToneColors(
    val tint: Color,
    val accent: Color,
    val rim: Color,
)
