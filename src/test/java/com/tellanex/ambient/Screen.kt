package com.tellanex.ambient

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Starts each test with no stored data, and closes the screens it opened. */
abstract class ScreenTest {
    @Before
    fun clearAppData() {
        val app = RuntimeEnvironment.getApplication()
        listOf("luma.settings", "luma.scenes").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        app.filesDir.deleteRecursively()
        // AndroidX keeps one view-model factory per process, bound to the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeScreens() = Screen.closeAll()
}

/** Drives MainActivity as a person would: reads the Compose semantics tree, clicks, touches. */
class Screen(intent: Intent? = null) {
    init {
        // Frames run only as simulated time passes; otherwise the rain's endless frames would
        // carry the clock on by themselves.
        ShadowChoreographer.setPaused(true)
    }

    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent ?: launcherIntent()).setup()
    val activity: MainActivity get() = controller.get()
    val viewModel: LumaViewModel get() = ViewModelProvider(activity)[LumaViewModel::class.java]

    init {
        open += this
        advance(100)
    }

    /** Runs frames for a little real time, letting background work land. */
    fun idle(realMillis: Long = 30) {
        val end = System.currentTimeMillis() + realMillis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Advances simulated time. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        idle()
    }

    /** Idles until the condition holds, or fails after a while of real time. */
    fun waitUntil(what: String, seconds: Int = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        idle()
    }

    private fun root(): SemanticsNode {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return checkNotNull(find(activity.window.decorView)).semanticsOwner.rootSemanticsNode
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        walk(root())
        return out
    }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and content description on screen. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun shows(text: String) = texts().any { text in it }

    /** Clicks the clickable node that shows the text (exactly, or as a part when no node matches exactly). */
    fun click(text: String) {
        val clickable = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = clickable.lastOrNull { text in it.words() } ?: clickable.lastOrNull { n -> n.words().any { text in it } }
        checkNotNull(node) { "nothing clickable shows $text in ${texts()}" }
        checkNotNull(node.config[SemanticsActions.OnClick].action).invoke()
        idle()
    }

    /** Whether a clickable node shows the text. */
    fun canClick(text: String) = nodes().any { it.config.getOrNull(SemanticsActions.OnClick) != null && text in it.words() }

    /** A tap at the given share of the screen's width, half way down, through the activity like a finger. */
    fun tap(across: Float = 0.5f) {
        val decor = activity.window.decorView
        val x = decor.width * across
        val y = decor.height / 2f
        val down = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    companion object {
        private val open = mutableListOf<Screen>()

        /**
         * Destroys the activities and lets Compose finish its pending frames: a dispatch that
         * Robolectric's reset drops would leave Compose's shared main dispatcher stalled for every
         * later test.
         */
        fun closeAll() {
            open.forEach { it.controller.pause().stop().destroy() }
            open.clear()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }

        fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    }
}
