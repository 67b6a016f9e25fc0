package com.tellanex.ambient

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The host's part of a start, with Robolectric standing for Android: launches MainActivity as the
 * launcher does (or, given -Dluma.image, as a share of that image), lets -Dluma.seconds of
 * simulated time pass, then prints what the screen shows and the app's message and import state.
 * Only run by name: mvn -q test -Dtest=LumaStart -Dluma.seconds=5 -Dluma.image=/path/photo.jpg
 */
@RunWith(RobolectricTestRunner::class)
class LumaStart {
    @Test
    fun start() {
        val image = System.getProperty("luma.image")?.takeIf { it.isNotBlank() }?.let(::File)
        val intent = image?.let {
            Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(it.absoluteFile))
        }
        val screen = Screen(intent)
        val seconds = System.getProperty("luma.seconds")?.toIntOrNull() ?: 5
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val ui = screen.viewModel.ui.value
        println("== Luma screen after $seconds s ==")
        screen.texts().forEach { println("  $it") }
        println("scene: ${ui.selectedScene?.title} (${ui.selectedScene?.id}), image: ${ui.image?.let { "${it.width}x${it.height}" }}, depth ready: ${ui.depthReady}")
        println("message: ${ui.message}")
        println("import: ${ui.importing}")
        println("user scenes: ${ui.scenes.filter { it.isUser }.map { it.title }}")
        Screen.closeAll()
    }
}
