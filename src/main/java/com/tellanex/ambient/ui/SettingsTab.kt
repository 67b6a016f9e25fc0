package com.tellanex.ambient.ui

/** The in-panel settings pages, each with a label and a [Glyph]. */
enum class SettingsTab(val label: String, val glyph: Glyph) {
    /**
     * Entries keep this declaration order in values(), entries and ordinal.
     */
    SCENE("场景", Glyph.IMAGE),
    CLOCK("时钟", Glyph.CLOCK),
    RAIN("雨效", Glyph.RAIN),
    DEPTH("景深", Glyph.DEPTH),
    SCREEN("屏幕", Glyph.SCREEN),
    ABOUT("关于", Glyph.INFO),
}
