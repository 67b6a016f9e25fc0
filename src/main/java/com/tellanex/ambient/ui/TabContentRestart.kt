/*
 * Passes every argument unchanged and in the same order to TabContent, and adds no state or logic
 * of its own.
 */
package com.tellanex.ambient.ui

import androidx.compose.runtime.Composable
import com.tellanex.ambient.LumaUiState
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.SceneItem

// Recomposes the tab content with the captured arguments.
@Composable
internal fun TabContentRestart(
    tab: SettingsTab,
    settings: LumaSettings,
    state: LumaUiState,
    onUpdate: ((LumaSettings) -> LumaSettings) -> Unit,
    onSelectScene: (SceneItem) -> Unit,
    onImport: () -> Unit,
    onDeleteRequest: (SceneItem) -> Unit,
    onReanalyzeDepth: () -> Unit,
    openHomeSettings: () -> Unit,
    showLicenses: () -> Unit,
    showReset: () -> Unit,
) {
    // The arguments are positional, so their order must match TabContent's parameters; adjacent
    // callbacks of the same type, such as showLicenses and showReset, would swap silently if
    // reordered.
    TabContent(
      tab,
      settings,
      state,
      onUpdate,
      onSelectScene,
      onImport,
      onDeleteRequest,
      onReanalyzeDepth,
      openHomeSettings,
      showLicenses,
      showReset,
    )
}
