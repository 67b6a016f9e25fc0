/*
 * Enumerates the display states: active, screensaver and always-on.
 */
package com.tellanex.ambient.data

enum class ScreenMode { ACTIVE, SCREENSAVER, AOD }
