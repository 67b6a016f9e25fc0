package com.tellanex.ambient.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two tones with the same three colors compare equal.
 */
internal data class GlassToneColors(
    val first: Color,
    val second: Color,
    val third: Color,
)
