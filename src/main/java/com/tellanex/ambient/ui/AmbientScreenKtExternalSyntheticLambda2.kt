package com.tellanex.ambient.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.tellanex.ambient.LumaUiState
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.ScreenMode

// Restarts AmbientScreen with its captured arguments when its scope recomposes.
class AmbientScreenKtExternalSyntheticLambda2(
    @JvmField val settings: LumaSettings,
    @JvmField val state: LumaUiState,
    @JvmField val mode: ScreenMode,
    @JvmField val callback: Function1<*, *>,
    @JvmField val firstAction: Function0<*>,
    @JvmField val secondAction: Function0<*>,
    @JvmField val thirdAction: Function0<*>,
    @JvmField val secondCallback: Function1<*, *>,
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
        return ambientScreenRecomposeLambda(settings, state, mode, callback, firstAction, secondAction, thirdAction, secondCallback, modifier, changed, defaults, composer, changedFlags)
    }
}

/**
 * Runs AmbientScreen again through [composer]: the compiled form of a composable lambda takes the
 * composer and its change flags, so the call is wrapped in one and invoked with them. The captured
 * modifier is already resolved, so [defaults] has nothing left to fill in.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun ambientScreenRecomposeLambda(
    settings: LumaSettings,
    state: LumaUiState,
    mode: ScreenMode,
    callback: Function1<*, *>,
    firstAction: Function0<*>,
    secondAction: Function0<*>,
    thirdAction: Function0<*>,
    secondCallback: Function1<*, *>,
    modifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) {
    val restart: @Composable () -> Unit = {
        AmbientScreen(
            settings, state, mode,
            callback as (SettingsTab) -> Unit,
            firstAction as () -> Unit,
            secondAction as () -> Unit,
            thirdAction as () -> Unit,
            secondCallback as (Boolean) -> Unit,
            modifier,
        )
    }
    (restart as Function2<Composer, Int, Unit>)(composer, changed or 1)
}
