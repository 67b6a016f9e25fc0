/*
 * Writes each sensor event's tilt into Compose state as an offset, so readers recompose on every
 * reading.
 */
package com.tellanex.ambient.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class TiltListener internal constructor(
    private val sensorTilt: MutableState<Offset>
) : SensorEventListener {
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Gravity along the device axes, normalised to a tilt in [-1, 1].
        val pitch = (-event.values[0]) / 9.81f
        val roll = event.values[1] / 9.81f
        // Example: values 4.905 and -19.62 give pitch -0.5 and roll -2, so the stored offset
        // becomes (-0.5, -1).
        sensorTilt.value = Offset(
            pitch.coerceIn(-1f, 1f),
            roll.coerceIn(-1f, 1f)
        )
    }
}
