package com.tellanex.ambient.ui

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
