/*
 * Stores the hint as a composable lambda value rather than a function, so it can be passed
 * directly as content to an animated-visibility call; it stacks a hollow ring over a caption,
 * centered horizontally.
 */
package com.tellanex.ambient.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The AnimatedVisibilityScope receiver means this content can only be invoked inside an
 * AnimatedVisibility block.
 */
// Tap-to-wake hint: a faint ring above a small caption.
internal val WakeHint: @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Clip and border share CircleShape so the 1dp outline is a circle; the empty Box paints
        // no fill, leaving only the ring.
        Box(modifier = Modifier.size(22.dp).clip(CircleShape).border(width = 1.dp, color = Color.White.copy(alpha = 0.22f), shape = CircleShape))
        Spacer(modifier = Modifier.height(10.dp))
        // The caption is more opaque than the ring but still faint, and its wide letter spacing
        // spreads the small glyphs apart.
        Text(text = "轻触唤醒", color = Color.White.copy(alpha = 0.38f), fontSize = 10.sp, letterSpacing = 2.5.sp)
    }
}
