/*
 * Immutable value for one bead's position, radius, speed, phase and trail flag.
 */
package com.tellanex.ambient.ui

internal data class Bead(val x: Float, val y: Float, val radius: Float, val speed: Float, val phase: Float, val trail: Boolean)
