@file:JvmName("SettingsStoreKt")

package com.tellanex.ambient.data

/** Clamps values into their valid ranges; frame rate snaps to 60 or 30. */
internal fun LumaSettings.coerce(): LumaSettings = copy(
    glassIntensity = glassIntensity.coerceIn(0f, 1f),
    rainIntensity = rainIntensity.coerceIn(0f, 1f),
    rainWind = rainWind.coerceIn(0f, 1f),
    depthStrength = depthStrength.coerceIn(0f, 1f),
    depthBlur = depthBlur.coerceIn(0f, 1f),
    screensaverMinutes = screensaverMinutes.coerceIn(1, 120),
    aodMinutes = aodMinutes.coerceIn(1, 240),
    screensaverDim = screensaverDim.coerceIn(0.05f, 0.7f),
    aodDim = aodDim.coerceIn(0.02f, 0.5f),
    slideshowMinutes = slideshowMinutes.coerceIn(1, 120),
    frameRate = if (frameRate >= 60) 60 else 30,
)
