package com.tellanex.ambient.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Drops the battery receiver when the effect leaves composition, so later broadcasts stop writing
 * to the discarded state.
 */
class BatteryReceiverDisposal(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BatteryReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering may fail if the receiver is already gone; that is ignored.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
