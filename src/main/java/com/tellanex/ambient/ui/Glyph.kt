package com.tellanex.ambient.ui

/**
 * Ordinals follow declaration order, so reordering entries changes them.
 */
enum class Glyph {
    IMAGE, CLOCK, RAIN, DEPTH, SCREEN, INFO,
    CLOSE, ADD, CHECK, TRASH, PLAY, CHEVRON_RIGHT, SLIDERS,
    SUN, EYE, SHIELD, REFRESH, HOME, UPLOAD, ARROW_LEFT,
    MORE, MOON, WAKE, BOLT, LOCK, DOWNLOAD
}
