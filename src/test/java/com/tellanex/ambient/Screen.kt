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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Drives MainActivity as a person would: reads the Compose semantics tree, clicks, touches. */
class Screen(intent: Intent? = null) {
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent ?: launcherIntent()).setup()
    val activity: MainActivity get() = controller.get()
    val viewModel: LumaViewModel get() = ViewModelProvider(activity)[LumaViewModel::class.java]

    init {
        idle()
    }

    /** Runs what is due on the main looper, letting background work land, for a little real time. */
    fun idle(realMillis: Long = 30) {
        val end = System.currentTimeMillis() + realMillis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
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

    /** A tap at the middle of the screen, through the activity like a finger. */
    fun tap() {
        val decor = activity.window.decorView
        val x = decor.width / 2f
        val y = decor.height / 2f
        val down = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    companion object {
        fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    }
}
