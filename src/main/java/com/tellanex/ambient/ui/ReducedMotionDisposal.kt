/*
 * Effect cleanup for an effect that registered nothing, so disposing does nothing.
 */
package com.tellanex.ambient.ui

import androidx.compose.runtime.DisposableEffectResult

class ReducedMotionDisposal : DisposableEffectResult {
    // Nothing to release.
    override fun dispose() {
    }
}
