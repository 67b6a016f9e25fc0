/*
 * Defines the app's single Material 3 theme: a fixed dark color scheme built mostly from Luma
 * colors and a sans-serif type scale, both held in private top-level values. LumaTheme wraps its
 * content in MaterialTheme with these, so composables inside read them through
 * MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.tellanex.ambient.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * darkColorScheme fills every role not named here with its own dark defaults; each on* color is
 * meant for text and icons drawn over its paired base role.
 */
private val scheme = darkColorScheme(
    primary = Luma.amber,
    onPrimary = Color(0xFF1C160C),
    secondary = Luma.mint,
    onSecondary = Color(0xFF06110F),
    tertiary = Luma.ice,
    background = Luma.ink,
    onBackground = Luma.white,
    surface = Luma.panel,
    onSurface = Luma.white,
    surfaceVariant = Color(0xFF172129),
    onSurfaceVariant = Luma.muted,
    error = Luma.danger,
    outline = Color(0xFF3C4A4D),
)

/**
 * Ten styles are overridden here, and the other Typography slots, such as displaySmall or
 * bodySmall, keep Material defaults. Sizes step down from 72sp display to 10sp labels, with
 * negative letter spacing at the two display sizes and the widest spacing on the small labels.
 */
private val typography = Typography(
    displayLarge = TextStyle(
        fontSize = 72.sp,
        fontWeight = FontWeight.Thin,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-2).sp,
    ),
    displayMedium = TextStyle(
        fontSize = 52.sp,
        fontWeight = FontWeight.Light,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-1).sp,
    ),
    headlineLarge = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.Light,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.4.sp,
    ),
    headlineMedium = TextStyle(
        fontSize = 23.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.3.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.2.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.2.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.1.sp,
        lineHeight = 23.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.1.sp,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.6.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.8.sp,
    ),
)

@Composable
fun LumaTheme(content: @Composable () -> Unit) {
    // Always dark; the system setting is read but not applied.
    isSystemInDarkTheme()
    // MaterialTheme passes scheme and typography to content through composition locals, so they
    // apply only to composables called inside content.
    MaterialTheme(
        colorScheme = scheme,
        typography = typography,
        content = content,
    )
}
