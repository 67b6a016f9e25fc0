/*
 * Launches MainActivity as the launcher would and waits for the default scene's image. It then
 * checks the title, the default scene's name and that a glass backdrop was built.
 */
package com.tellanex.ambient

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : ScreenTest() {
    @Test
    fun launcherShowsTheAmbientScreen() {
        val screen = Screen()
        screen.waitUntil("the default scene") { screen.viewModel.ui.value.image != null }
        assertTrue(screen.texts().toString(), screen.shows("拾光 · LUMA"))
        assertTrue(screen.shows("雾山守夜"))
        assertNotNull(screen.viewModel.ui.value.glassBackdrop)
    }
}
