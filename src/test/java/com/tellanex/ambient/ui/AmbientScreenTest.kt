/*
 * Drives MainActivity's ambient screen through Screen, as a person would. A tap reveals a dock
 * whose toggles persist, idle timers step the screen into a dimmed screensaver and then AOD, and a
 * waking touch is swallowed before content sees it. The tests also check that an open panel holds
 * the screen active, that window flags follow the settings, and that the battery chip follows
 * broadcasts. A last test runs the rain simulation alone and counts the ovals it draws.
 */
package com.tellanex.ambient.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.robolectric.RuntimeEnvironment
import com.tellanex.ambient.Screen
import com.tellanex.ambient.ScreenTest
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.ScreenMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AmbientScreenTest : ScreenTest() {
    /**
     * Reads one boolean from the persisted state JSON; it throws if no state has been saved yet.
     */
    private fun Screen.stored(key: String) =
        JSONObject(activity.getSharedPreferences("luma.settings", Context.MODE_PRIVATE).getString("state", null)!!).getBoolean(key)

    @Test
    fun aTapShowsTheDockWhoseTogglesAreStored() {
        val screen = Screen()
        screen.waitUntil("the chrome to hide and the hint to show") { screen.shows("轻触画面 · 唤出控制") }
        // Before the tap the dock is hidden, so its rain toggle cannot be clicked.
        assertFalse(screen.canClick("雨效"))
        screen.tap()
        screen.waitUntil("the dock") { screen.canClick("雨效") }
        screen.click("雨效")
        assertFalse(screen.viewModel.settings.value.rainEnabled)
        assertFalse(screen.stored("rainEnabled"))

        screen.waitUntil("the scene") { screen.viewModel.ui.value.image != null }
        // Switching depth off while an analysis runs must cancel it, leaving neither loading nor
        // ready.
        screen.viewModel.reanalyzeDepth()
        assertTrue(screen.viewModel.ui.value.depthLoading)
        screen.click("景深")
        assertFalse(screen.viewModel.settings.value.depthEnabled)
        assertFalse(screen.stored("depthEnabled"))
        screen.idle(300)
        assertFalse(screen.viewModel.ui.value.depthLoading)
        assertFalse(screen.viewModel.ui.value.depthReady)
    }

    @Test
    fun idleModesDimTheWindowAndATouchWakesWithoutReachingTheScreen() {
        val screen = Screen()
        screen.viewModel.updateSettings {
            // Screensaver after 1 minute, AOD after 2 minutes, with aodDim at 0.2.
            it.copy(screensaverMinutes = 1, aodMinutes = 2, aodDim = 0.2f, rainEnabled = false, depthEnabled = false)
        }
        var reached = 0
        // A full-window view counts every touch that reaches content, and returns false so the
        // touch is not consumed.
        screen.activity.addContentView(
            View(screen.activity).apply { setOnTouchListener { _, _ -> reached++; false } },
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        val brightness = { screen.activity.window.attributes.screenBrightness }

        // At 58 s the screen is still active; by 62 s it has passed the 1-minute mark.
        screen.advance(58_000)
        assertEquals(ScreenMode.ACTIVE, screen.viewModel.mode.value)
        screen.advance(4_000)
        assertEquals(ScreenMode.SCREENSAVER, screen.viewModel.mode.value)
        assertEquals(0.45f, brightness(), 0.001f)
        assertTrue(screen.shows("轻触唤醒"))

        // At 122 s the 2-minute AOD timer has fired, and with aodDim 0.2 the window brightness
        // reads 0.17.
        screen.advance(60_000)
        assertEquals(ScreenMode.AOD, screen.viewModel.mode.value)
        assertEquals(0.17f, brightness(), 0.001f)

        // The waking tap is consumed, so the counting view sees nothing, and the brightness
        // override is cleared; only the second tap reaches content.
        screen.tap()
        assertEquals(ScreenMode.ACTIVE, screen.viewModel.mode.value)
        assertEquals(0, reached)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0.001f)
        screen.tap()
        assertTrue(reached > 0)
    }

    @Test
    fun anOpenPanelKeepsTheScreenActive() {
        val screen = Screen()
        screen.viewModel.updateSettings { it.copy(screensaverMinutes = 1, rainEnabled = false, depthEnabled = false) }
        screen.click("设置")
        // 70 s is past the 1-minute screensaver, yet the open settings panel keeps the mode
        // active.
        screen.advance(70_000)
        assertEquals(ScreenMode.ACTIVE, screen.viewModel.mode.value)
    }

    @Test
    fun windowFollowsKeepAwakeAndHideSystemBars() {
        val screen = Screen()
        val window = screen.activity.window
        val barsVisible = { ViewCompat.getRootWindowInsets(window.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars()) }
        // By default the screen is kept on and the status bars are hidden; turning both settings
        // off clears the flag and shows the bars.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertFalse(barsVisible())

        screen.viewModel.updateSettings { it.copy(keepAwake = false, hideSystemBars = false) }
        screen.idle()
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        assertTrue(barsVisible())
    }

    @Test
    fun statusChipFollowsTheBatteryBroadcast() {
        val context = RuntimeEnvironment.getApplication()
        // The sticky broadcast is sent before the screen exists, so it is read at start: level 50
        // of scale 200 gives 25%, and the status is charging.
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING),
        )
        val screen = Screen()
        assertTrue(screen.texts().toString(), screen.shows("25%  ·  充电中"))

        // The later broadcast has only a level, and 80 shows as 80%. The chip switches from the
        // charging label to the other one.
        context.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80))
        screen.idle()
        assertTrue(screen.shows("80%  ·  常亮"))
    }

    @Test
    fun splashesKeepRipplingAfterTheFirstFortyExpire() {
        val rain = RainSimulation(31)
        rain.ensureSize(1000, 800)
        // 600 steps of 0.016 s simulate about 9.6 s of rain, well past the first splashes.
        repeat(600) { rain.update(0.016f, LumaSettings()) }
        var ripples = 0
        // The canvas only counts drawOval calls, so ripples are counted without drawing anything.
        val canvas = object : Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)) {
            override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { ripples++ }
        }
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(canvas), Size(1000f, 800f)) { rain.drawRain(this) }
        assertTrue(ripples > 0)
    }
}
