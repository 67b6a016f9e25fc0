package com.tellanex.ambient.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.tellanex.ambient.LumaUiState
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.ScreenMode

// Restarts AmbientScreen with its captured arguments when its scope recomposes.
class AmbientScreenRestart(
    @JvmField val settings: LumaSettings,
    @JvmField val ui: LumaUiState,
    @JvmField val mode: ScreenMode,
    @JvmField val onOpenSettings: (SettingsTab) -> Unit,
    @JvmField val onToggleRain: () -> Unit,
    @JvmField val onToggleDepth: () -> Unit,
    @JvmField val onInteraction: () -> Unit,
    @JvmField val onPortraitDetermined: (Boolean) -> Unit,
    @JvmField val modifier: Modifier,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Each recomposition rebuilds AmbientScreen from the values captured here. Only the composer
     * and the flags come from the caller.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Passes the captured arguments in declaration order, then this call's composer and flags.
        return restartAmbientScreen(settings, ui, mode, onOpenSettings, onToggleRain, onToggleDepth, onInteraction, onPortraitDetermined, modifier, changed, defaults, composer, changedFlags)
    }
}

/**
 * Runs AmbientScreen again through [composer]: the compiled form of a composable lambda takes the
 * composer and its change flags, so the call is wrapped in one and invoked with them. The captured
 * modifier is already resolved, so [defaults] has nothing left to fill in.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartAmbientScreen(
    settings: LumaSettings,
    ui: LumaUiState,
    mode: ScreenMode,
    onOpenSettings: (SettingsTab) -> Unit,
    onToggleRain: () -> Unit,
    onToggleDepth: () -> Unit,
    onInteraction: () -> Unit,
    onPortraitDetermined: (Boolean) -> Unit,
    modifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) {
    val restart: @Composable () -> Unit = {
        AmbientScreen(settings, ui, mode, onOpenSettings, onToggleRain, onToggleDepth, onInteraction, onPortraitDetermined, modifier)
    }
    (restart as Function2<Composer, Int, Unit>)(composer, changed or 1)
}
