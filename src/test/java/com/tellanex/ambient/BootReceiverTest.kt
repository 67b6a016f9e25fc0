/*
 * Checks that BootReceiver starts MainActivity with a true from_boot extra only when the stored
 * settings say autoStart and the broadcast is boot completed. Each case writes the state string,
 * delivers the intent to a fresh receiver, then reads the next started activity, which is null
 * when nothing was started.
 */
package com.tellanex.ambient

import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * commit() writes before onReceive runs, so the receiver reads this state; a null state
     * removes the key, so nothing is stored.
     */
    private fun receive(state: String?, action: String = Intent.ACTION_BOOT_COMPLETED): Intent? {
        app.getSharedPreferences("luma.settings", Context.MODE_PRIVATE).edit().putString("state", state).commit()
        BootReceiver().onReceive(app, Intent(action))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bootStartsTheAmbientScreenWhenAutoStartIsOn() {
        val started = receive("""{"autoStart":true}""")!!
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(true, started.getBooleanExtra("from_boot", false))
    }

    @Test
    fun bootStartsNothingWhenAutoStartIsOffCorruptOrTheActionIsAnother() {
        assertNull(receive("""{"autoStart":false}"""))
        assertNull(receive(null))
        assertNull(receive("{not json"))
        assertNull(receive("""{"autoStart":true}""", Intent.ACTION_SCREEN_ON))
    }
}
