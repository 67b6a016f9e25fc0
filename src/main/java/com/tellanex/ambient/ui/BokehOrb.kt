/*
 * Immutable value for one orb's position, radius, alpha, phase and colour.
 */
package com.tellanex.ambient.ui

import androidx.compose.ui.graphics.Color

internal data class BokehOrb(
    val x: Float,
    val y: Float,
    val radius: Float,
    val alpha: Float,
    val phase: Float,
    val color: Color
)
