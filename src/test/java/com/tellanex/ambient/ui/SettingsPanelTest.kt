/*
 * Walks the settings panel through Screen. It opens on the tab of the dock item clicked, tabs
 * switch and each change is stored at once, and the panel closes by its button, by back or, on a
 * wide screen, by the scrim. The tests also cover scene cards, deletion of user scenes, reset with
 * confirmation, licences and the home-settings shortcut.
 */
package com.tellanex.ambient.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import com.tellanex.ambient.Screen
import com.tellanex.ambient.ScreenTest
import com.tellanex.ambient.data.ClockFace
import com.tellanex.ambient.data.DepthStore
import com.tellanex.ambient.data.GlassTone
import com.tellanex.ambient.data.LumaSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsPanelTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clicks a dock item, then lets 600 ms of simulated time pass before the panel is read.
     */
    private fun Screen.open(dockItem: String) {
        click(dockItem)
        advance(600)
    }

    /**
     * The panel counts as closed once no node shows its close label.
     */
    private fun Screen.assertClosed() = waitUntil("the panel to close") { !shows("关闭") }

    @Test
    fun panelOpensOnTheDocksTabSwitchesTabsStoresChangesAndCloses() {
        val screen = Screen()
        screen.open("设置")
        assertTrue(screen.shows("保持常亮"))
        screen.click("关闭")
        screen.assertClosed()

        // Opening from the scenes dock item starts on the scenes tab, which lists the rain scene.
        screen.open("场景")
        assertTrue(screen.shows("雨落长街"))
        screen.click("时钟")
        assertTrue(screen.shows("液态玻璃"))
        screen.click("翻页")
        screen.click("显示秒")
        // Each change is written to the stored state at once, without closing the panel first.
        val stored = JSONObject(app.getSharedPreferences("luma.settings", Context.MODE_PRIVATE).getString("state", null)!!)
        assertEquals("FLIP", stored.getString("clockFace"))
        assertFalse(stored.getBoolean("showSeconds"))
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.assertClosed()

        // A second screen reads the same store and shows the saved clock face and seconds choice.
        val again = Screen()
        assertEquals(ClockFace.FLIP, again.viewModel.settings.value.clockFace)
        assertFalse(again.viewModel.settings.value.showSeconds)
    }

    @Test
    fun clockRainAndDepthPagesReachTheSettingsAndTheAnalysis() {
        val screen = Screen()
        screen.open("设置")
        screen.click("时钟")
        screen.click("指针")
        screen.click("冰蓝")
        // Inside the panel this label selects the rain page rather than toggling rain, which is
        // why rainEnabled stays true.
        screen.click("雨效")
        screen.click("闪电")
        screen.click("30 帧")
        val settings = screen.viewModel.settings.value
        assertEquals(ClockFace.ANALOG, settings.clockFace)
        assertEquals(GlassTone.ICE, settings.glassTone)
        assertFalse(settings.rainLightning)
        assertEquals(30, settings.frameRate)
        assertTrue(settings.rainEnabled)

        // The depth page's reanalysis button needs a loaded scene; clicking it starts loading and
        // shows the in-progress label.
        screen.waitUntil("the scene") { screen.viewModel.ui.value.image != null }
        screen.click("景深")
        assertTrue(screen.shows("重新识别"))
        screen.click("重新识别")
        assertTrue(screen.viewModel.ui.value.depthLoading)
        assertTrue(screen.shows("正在识别"))
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp")
    fun onAWideScreenThePanelIsASideSheetClosedByTheScrim() {
        val screen = Screen()
        screen.open("设置")
        assertTrue(screen.shows("保持常亮"))
        screen.tap(0.8f)
        assertTrue(screen.shows("保持常亮"))
        screen.tap(0.1f)
        screen.assertClosed()
    }

    @Test
    fun resetAsksFirstAndLicencesAndHomeSettingsOpen() {
        val screen = Screen()
        val vm = screen.viewModel
        screen.waitUntil("the default scene") { vm.ui.value.image != null }
        // The third scene, a minimal face and a 30-minute AOD give reset something to undo.
        vm.selectScene(vm.ui.value.scenes[2])
        vm.updateSettings { it.copy(clockFace = ClockFace.MINIMAL, aodMinutes = 30) }
        screen.open("设置")
        screen.click("设为桌面应用")
        // The home-app button opens the system home settings.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)

        screen.click("关于")
        screen.click("开源许可")
        assertTrue(screen.shows("TensorFlow Lite"))
        screen.click("关闭")
        screen.click("恢复默认设置")
        // Cancelling the confirmation leaves the settings untouched.
        screen.click("取消")
        assertEquals(ClockFace.MINIMAL, vm.settings.value.clockFace)

        screen.click("恢复默认设置")
        screen.click("恢复")
        // Confirming restores the default settings, falls back to the first built-in scene and
        // reports it.
        assertEquals(LumaSettings(), vm.settings.value)
        assertEquals("builtin:vigil", vm.ui.value.selectedScene?.id)
        assertEquals("已恢复默认设置", vm.ui.value.message)
    }

    @Test
    fun sceneCardsSelectAndOnlyUserScenesAreDeleted() {
        val screen = Screen()
        val vm = screen.viewModel
        vm.updateSettings { it.copy(depthEnabled = false) }
        screen.open("场景")
        // Built-in scene cards offer no delete action.
        assertFalse(screen.canClick("删除"))
        screen.click("雨落长街")
        assertEquals("builtin:rain", vm.settings.value.selectedSceneId)
        screen.waitUntil("the rain scene") { vm.ui.value.image != null && vm.ui.value.selectedScene?.id == "builtin:rain" }
        // Built-in depth keys are the scene id followed by '@'.
        assertTrue(vm.ui.value.depthKey!!.startsWith("builtin:rain@"))

        val photo = File(app.cacheDir, "mine.jpg")
        photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        vm.importUris(listOf(Uri.fromFile(photo)))
        screen.waitUntil("the import") { vm.ui.value.selectedScene?.isUser == true }
        val mine = vm.ui.value.selectedScene!!
        // A placeholder metadata file lets the test check that deletion removes the scene's depth
        // cache too.
        DepthStore.metaFile(app, mine.id).writeText("{}")
        screen.click("删除")
        assertTrue(screen.shows("移除场景"))
        screen.click("移除")
        // Removal deletes the copied photo and its cache, reselects the first built-in scene and
        // names the removed scene in the message.
        screen.waitUntil("the removal") { vm.ui.value.scenes.none { it.isUser } }
        assertFalse(File(mine.filePath!!).exists())
        assertFalse(DepthStore.metaFile(app, mine.id).exists())
        assertEquals("builtin:vigil", vm.ui.value.selectedScene?.id)
        assertEquals("已移除「${mine.title}」", vm.ui.value.message)
    }
}
