/*
 * Battery charge percent and charging flag, defaulting to 100 and not charging.
 */
package com.tellanex.ambient.ui

data class BatteryState(val percent: Int = 100, val charging: Boolean = false)
