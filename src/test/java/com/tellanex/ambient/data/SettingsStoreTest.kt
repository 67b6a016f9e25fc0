/*
 * Covers what SettingsStore keeps in the luma.settings "state" JSON, and how SceneRepository reads
 * the stored user scene list. Updates are clamped before they are stored, a fresh store reloads
 * them, reset returns the defaults, and broken or partial data falls back to defaults field by
 * field.
 */
package com.tellanex.ambient.data

import android.content.Context
import com.tellanex.ambient.ScreenTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("luma.settings", Context.MODE_PRIVATE)

    @Test
    fun updatesAreClampedStoredAndReloaded() {
        val store = SettingsStore(app)
        // Each value here is out of range and gets clamped: frameRate 45 becomes 30,
        // screensaverMinutes 0 becomes 1, aodMinutes 999 becomes 240, glassIntensity 2 becomes 1,
        // screensaverDim 0 becomes 0.05 and aodDim 0.9 becomes 0.5.
        store.update {
            it.copy(frameRate = 45, screensaverMinutes = 0, aodMinutes = 999, glassIntensity = 2f, screensaverDim = 0f, aodDim = 0.9f, clockFace = ClockFace.FLIP)
        }
        val expected = LumaSettings(frameRate = 30, screensaverMinutes = 1, aodMinutes = 240, glassIntensity = 1f, screensaverDim = 0.05f, aodDim = 0.5f, clockFace = ClockFace.FLIP)
        assertEquals(expected, store.settings.value)
        // A second store built on the same preferences reads back the clamped values, so clamping
        // happens before saving.
        assertEquals(expected, SettingsStore(app).settings.value)
        store.reset()
        assertEquals(LumaSettings(), SettingsStore(app).settings.value)
    }

    @Test
    fun corruptStateGivesDefaultsAndMissingKeysTheirOwn() {
        prefs.edit().putString("state", "{broken").commit()
        assertEquals(LumaSettings(), SettingsStore(app).settings.value)

        // The unknown clockFace name falls back to the default face, while the stored rainEnabled
        // is kept and every absent key takes its default.
        prefs.edit().putString("state", JSONObject().put("rainEnabled", false).put("clockFace", "SUNDIAL").toString()).commit()
        assertEquals(LumaSettings(rainEnabled = false), SettingsStore(app).settings.value)
    }

    @Test
    fun storedUserScenesWithoutTheirFileAreDroppedAndCorruptListsGiveNone() {
        // A one-byte placeholder is enough to keep its entry, while the entry pointing at
        // /gone.jpg is dropped on load.
        val kept = app.filesDir.resolve("scenes/kept.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val list = """[{"id":"user:a","title":"留下","path":"${kept.path}"},{"id":"user:b","title":"没了","path":"/gone.jpg"}]"""
        val scenes = app.getSharedPreferences("luma.scenes", Context.MODE_PRIVATE)
        scenes.edit().putString("user_scenes", list).commit()
        assertEquals(listOf("user:a"), SceneRepository(app).userScenes.value.map { it.id })

        // A list that cannot be parsed yields no user scenes instead of an exception.
        scenes.edit().putString("user_scenes", "[{").commit()
        assertEquals(emptyList<SceneItem>(), SceneRepository(app).userScenes.value)
    }
}
