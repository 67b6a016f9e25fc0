/*
 * Effect cleanup that detaches the tilt listener from its sensor manager, so no more readings
 * reach its state.
 */
package com.tellanex.ambient.ui

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class TiltListenerDisposal(
    private val manager: SensorManager,
    private val listener: TiltListener
) : DisposableEffectResult {
    override fun dispose() {
        manager.unregisterListener(listener)
    }
}
