/*
 * Dims the whole screen with a tappable scrim that closes the panel, then lays the settings
 * surface on top of it. The available width and height decide the layout: wide landscape screens
 * get a fixed-width side sheet, and all others get a full-screen surface. The current tab, the
 * scene chosen for deletion and the licence and reset flags live in MutableState holders owned by
 * the caller. Small remembered lambdas write to those holders, and both branches pass TabContent
 * the same arguments.
 */
package com.tellanex.ambient.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.tellanex.ambient.LumaUiState
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.SceneItem

@Composable
internal fun BoxWithConstraintsScope.SettingsPanelBoxContent(
    onClose: () -> Unit,
    tabState: MutableState<SettingsTab>,
    settings: LumaSettings,
    ui: LumaUiState,
    onUpdate: ((LumaSettings) -> LumaSettings) -> Unit,
    onSelectScene: (SceneItem) -> Unit,
    onImport: () -> Unit,
    onReanalyzeDepth: () -> Unit,
    openHomeSettings: () -> Unit,
    deleteTargetState: MutableState<SceneItem?>,
    showLicensesState: MutableState<Boolean>,
    showResetState: MutableState<Boolean>,
) {
    // Wide landscape screens show the panel as a side sheet instead of full screen.
    val wide = maxWidth >= 820.dp && maxWidth > maxHeight
    // The scrim is drawn first so it sits beneath the surface, and any tap outside the surface
    // reaches this clickable and calls onClose.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.52f)).clickable(onClick = onClose))
    // Both limits must hold: 900×600 dp is wide, but 900×1000 dp (portrait) and 800×400 dp (under
    // 820) take the full-screen branch.
    if (wide) {
      Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
        // The weighted spacer takes all width left over after the 660 dp surface, which pushes the
        // sheet to the right edge.
        Spacer(Modifier.weight(1f))
        SettingsSurface(Modifier.width(660.dp).fillMaxHeight(), isTablet = true, tab =
                tabState.value, onTabChange = remember(tabState) { { it: SettingsTab ->
                tabState.value = it } }, onClose = onClose) {
          // The delete, licence and reset callbacks only record the request in the caller's state;
          // nothing is deleted, shown or reset here.
          TabContent(tabState.value, settings, ui, onUpdate, onSelectScene, onImport,
                  remember { { it: SceneItem ->
                      deleteTargetState.value = it } }, onReanalyzeDepth, openHomeSettings,
                  remember { { showLicensesState.value = true } }, remember {
                  { showResetState.value = true } })
        }
      }
    } else {
      // In the narrow or portrait case the surface fills the screen and gets isTablet = false,
      // while its content is the same as in the wide branch.
      SettingsSurface(Modifier.fillMaxSize(), isTablet = false, tab = tabState.value,
              onTabChange = remember(tabState) { { it: SettingsTab -> tabState.value =
              it } }, onClose = onClose) {
        TabContent(tabState.value, settings, ui, onUpdate, onSelectScene, onImport,
                remember { { it: SceneItem ->
                    deleteTargetState.value = it } }, onReanalyzeDepth, openHomeSettings,
                remember { { showLicensesState.value = true } }, remember {
                { showResetState.value = true } })
      }
    }
}
