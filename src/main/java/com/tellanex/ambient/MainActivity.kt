/*
 * Runs a full-screen, kept-awake activity that hosts the Compose UI and reacts to two view-model
 * flows. Settings updates switch the keep-screen-on flag and hide or show the system bars. Mode
 * updates dim the window or restore its saved brightness. Image URIs from view or send intents are
 * imported once per intent, and a gesture that begins outside the active mode is consumed before
 * the UI sees it.
 */
package com.tellanex.ambient

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.content.IntentCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.tellanex.ambient.data.ScreenMode
import com.tellanex.ambient.ui.LumaApp
import com.tellanex.ambient.ui.LumaTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class MainActivity : ComponentActivity() {

    private val viewModel: LumaViewModel by viewModels()
    /**
     * Holds the latest setting so that resuming or regaining focus can hide the bars again after
     * the system shows them.
     */
    private var shouldHideBars = true
    /**
     * Brightness the window had before the first override; it stays null until then.
     */
    private var originalBrightness: Float? = null
    private var brightnessOverridden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Set before any settings arrive so the screen stays on from the first frame; the
        // collector below may clear it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()

        setContent {
            LumaTheme {
                LumaApp(viewModel = viewModel)
            }
        }

        lifecycleScope.launch {
            // Each block runs without suspending, so collectLatest still applies every value in
            // order.
            viewModel.settings.collectLatest { settings ->
                if (settings.keepAwake) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                shouldHideBars = settings.hideSystemBars
                if (shouldHideBars) hideSystemBars() else showSystemBars()
            }
        }

        lifecycleScope.launch {
            viewModel.mode.collectLatest { mode ->
                setForDisplayMode(mode)
            }
        }

        window.decorView.setOnApplyWindowInsetsListener { v, insets -> v.onApplyWindowInsets(insets) }

        handleImageIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleImageIntent(intent)
    }

    private fun handleImageIntent(intent: Intent?) {
        if (intent == null) return

        // Only view and send actions are handled; any other action returns without importing.
        val uris = when (intent.action) {
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            Intent.ACTION_SEND -> listOfNotNull(
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java),
            )

            else -> return
        }
        if (uris.isEmpty()) return
        // The flag marks this Intent object, so a second call with the same intent stops here
        // instead of importing again.
        if (intent.getBooleanExtra(IntentFlag, false)) return
        intent.putExtra(IntentFlag, true)

        uris.forEach { uri ->
            runCatching {
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }
        viewModel.importUris(uris)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onUserInteraction()
        if (shouldHideBars) hideSystemBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && shouldHideBars) hideSystemBars()
    }

    private fun hideSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun showSystemBars() {
        WindowCompat.getInsetsController(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }

    // ACTIVE leaves the window brightness untouched (restoring the saved value);
    // AOD and screensaver dim the window.
    fun setForDisplayMode(mode: ScreenMode) {
        // Reads a settings snapshot, so an aodDim change only takes effect at the next mode
        // change.
        val settings = viewModel.settings.value
        val target: Float? = when (mode) {
            ScreenMode.ACTIVE -> null
            // With aodDim 0.2 this gives 0.06 + 0.11 = 0.17; aodDim 0.5 gives 0.335, which is
            // clamped to 0.30; aodDim 0 gives 0.06, which is raised to 0.07.
            ScreenMode.AOD -> (0.06f + settings.aodDim * 0.55f).coerceIn(0.07f, 0.30f)
            ScreenMode.SCREENSAVER -> 0.45f
        }
        if (target != null) {
            brightnessOverridden = true
            val attrs = window.attributes
            // The value is saved only while it is null, so moving between AOD and screensaver
            // keeps the brightness from before any dimming.
            if (originalBrightness == null) originalBrightness = attrs.screenBrightness
            attrs.screenBrightness = target
            window.attributes = attrs
        } else if (brightnessOverridden) {
            brightnessOverridden = false
            val attrs = window.attributes
            // If nothing was saved, the window goes back to following the system brightness.
            attrs.screenBrightness = originalBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            window.attributes = attrs
        }
    }

    // Swallow the whole gesture that wakes the display so it never reaches the UI.
    private var consumeGesture = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Whether to consume is decided on the first touch down: a gesture that starts while not
        // ACTIVE only wakes the display.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val waking = viewModel.mode.value != ScreenMode.ACTIVE
            consumeGesture = waking
            viewModel.onUserInteraction()
        }
        if (consumeGesture) {
            // The gesture ends on up or cancel, so the next touch down is judged afresh.
            if (ev.actionMasked == MotionEvent.ACTION_UP ||
                ev.actionMasked == MotionEvent.ACTION_CANCEL
            ) consumeGesture = false
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        private const val IntentFlag = "luma_imported"
    }
}
