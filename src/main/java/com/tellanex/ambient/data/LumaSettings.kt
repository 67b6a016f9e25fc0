/*
 * Holds one immutable set of ambient-display preferences, with a default for every field: clock,
 * glass, rain, depth, screensaver, always-on display and general behaviour. Two computed
 * properties turn minute settings into milliseconds on each read.
 */
package com.tellanex.ambient.data

/**
 * As a data class, it is changed by making a new instance with copy(), and equality compares every
 * field.
 */
data class LumaSettings(
    val selectedSceneId: String = "builtin:vigil",
    val clockFace: ClockFace = ClockFace.LIQUID,
    val showSeconds: Boolean = true,
    val use24Hour: Boolean = true,
    val showDate: Boolean = true,
    val showBattery: Boolean = true,
    val showDayCount: Boolean = true,

    val glassTone: GlassTone = GlassTone.MIST,
    val glassIntensity: Float = 0.82f,

    val rainEnabled: Boolean = true,
    val rainIntensity: Float = 0.58f,
    val rainWind: Float = 0.28f,
    val rainBeads: Boolean = true,
    val rainLightning: Boolean = true,

    val depthEnabled: Boolean = true,
    val depthStrength: Float = 0.68f,
    val depthBlur: Float = 0.72f,

    val keepAwake: Boolean = true,
    val screensaverEnabled: Boolean = true,
    val screensaverMinutes: Int = 2,
    val screensaverShowRain: Boolean = true,
    val aodEnabled: Boolean = true,
    val aodMinutes: Int = 10,
    val aodShowRain: Boolean = false,
    val screensaverDim: Float = 0.32f,
    val aodDim: Float = 0.10f,
    val burnInProtection: Boolean = true,

    val autoStart: Boolean = false,
    val hideSystemBars: Boolean = true,
    val reduceMotion: Boolean = false,
    val showHints: Boolean = true,
    val slideshowEnabled: Boolean = false,
    val slideshowMinutes: Int = 5,
    val frameRate: Int = 60,
) {
    /**
     * The Long literal makes the product Long; the default 2 minutes gives 120000 ms.
     */
    val screensaverDelayMs: Long get() = screensaverMinutes * 60_000L
    /**
     * The default 10 minutes gives 600000 ms.
     */
    val aodDelayMs: Long get() = aodMinutes * 60_000L
}
