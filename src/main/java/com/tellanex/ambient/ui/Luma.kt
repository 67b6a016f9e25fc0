/*
 * Shared palette of Compose colors written as 0xAARRGGBB literals, covering dark inks and panels,
 * translucent whites, and warm and cool accents.
 */
package com.tellanex.ambient.ui

import androidx.compose.ui.graphics.Color

object Luma {
    val ink = Color(0xFF060A0F)
    val inkSoft = Color(0xFF0C131B)
    val panel = Color(0xFF0D151D)
    /**
     * The colors from glass through lineStrong are all white and differ only in their alpha byte.
     */
    val glass = Color(0x1AFFFFFF)
    val glassStrong = Color(0x2AFFFFFF)
    val line = Color(0x1FFFFFFF)
    val lineStrong = Color(0x38FFFFFF)
    val white = Color(0xFFF4F7F6)
    val muted = Color(0xFF96A5A8)
    val mutedDim = Color(0xFF647276)
    val amber = Color(0xFFE7C38A)
    val amberDeep = Color(0xFFC99A52)
    val mint = Color(0xFF9FD9D2)
    val ice = Color(0xFFB9DDE8)
    val rose = Color(0xFFE8B9AF)
    val danger = Color(0xFFE49A90)
    val scrim = Color(0xCC05080C)
}
