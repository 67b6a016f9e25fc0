package com.tellanex.ambient.ui

import androidx.compose.ui.graphics.Color

object Luma {
    val Ink = Color(0xFF060A0F)
    val InkSoft = Color(0xFF0C131B)
    val Panel = Color(0xFF0D151D)
    /**
     * The alpha byte comes first. 0x1A is 26/255, about 10% white.
     */
    val Glass = Color(0x1AFFFFFF)
    val GlassStrong = Color(0x2AFFFFFF)
    val Line = Color(0x1FFFFFFF)
    val LineStrong = Color(0x38FFFFFF)
    val White = Color(0xFFF4F7F6)
    val Muted = Color(0xFF96A5A8)
    val MutedDim = Color(0xFF647276)
    val Amber = Color(0xFFE7C38A)
    val AmberDeep = Color(0xFFC99A52)
    val Mint = Color(0xFF9FD9D2)
    val Ice = Color(0xFFB9DDE8)
    val Rose = Color(0xFFE8B9AF)
    val Danger = Color(0xFFE49A90)
    /**
     * 0xCC is 204/255, so the scrim is about 80% opaque.
     */
    val Scrim = Color(0xCC05080C)
}
