/*
 * Builds a fixed set of anti-aliased Android text Paints from four caller-supplied typeface
 * weights, each created once per instance; text size stays at the Paint default, and only shadow
 * gets a color.
 */
package com.tellanex.ambient.ui

import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

internal class NativeClockPaints(
    thin: Typeface,
    light: Typeface,
    normal: Typeface,
    medium: Typeface,
) {
    val time = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = light
        letterSpacing = -0.02f
        // The "tnum" feature asks for tabular figures, so every digit has the same advance and
        // changing digits do not shift the width.
        fontFeatureSettings = "tnum"
    }
    val thinTime = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = thin
        fontFeatureSettings = "tnum"
    }
    val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = medium
        letterSpacing = 0.12f
    }
    val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = normal
    }
    val bodyLight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = light
    }
    val card = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = light
        fontFeatureSettings = "tnum"
    }
    val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = normal
    }
    /**
     * Translucent black blurred by a 12-pixel normal mask, so text drawn with it becomes a soft
     * shadow.
     */
    val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = light
        color = Color.argb(80, 0, 0, 0)
        maskFilter = BlurMaskFilter(12f, BlurMaskFilter.Blur.NORMAL)
        fontFeatureSettings = "tnum"
    }
}
