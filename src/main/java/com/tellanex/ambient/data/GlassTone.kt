/*
 * Enumerates four liquid-glass colour tones, each with a display label.
 */
package com.tellanex.ambient.data

/** 液态玻璃的整体色调。 */
enum class GlassTone(val label: String) {
    MIST("雾白"),
    ICE("冰蓝"),
    CHAMPAGNE("香槟"),
    NIGHT("暗夜"),
}
