/*
 * Pushes each battery broadcast's parsed result into a Compose state holder, so every composition
 * that reads it recomposes.
 */
package com.tellanex.ambient.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

class BatteryReceiver internal constructor(
    private val battery: MutableState<BatteryState>
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        battery.value = parseBattery(intent)
    }
}
