/*
 * Root composable that connects LumaViewModel's settings, ui and mode flows to the full-screen
 * ambient scene, an overlay settings panel and a bottom toast. The panel's open state, its
 * starting tab and the orientation flag live in local composition state. Three effects run
 * alongside: one reloads the scene, one reports panel and import activity to the view model every
 * second, and one clears messages after a delay. Photos chosen in the system picker go straight to
 * importUris.
 */
package com.tellanex.ambient.ui

import android.content.res.Configuration
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellanex.ambient.LumaViewModel
import com.tellanex.ambient.data.ImportProgress
import kotlinx.coroutines.delay

@Composable
fun LumaApp(viewModel: LumaViewModel) {
    val settings by viewModel.settings.collectAsState()
    val ui by viewModel.ui.collectAsState()
    val mode by viewModel.mode.collectAsState()
    val configuration = LocalConfiguration.current

    var settingsOpen by remember { mutableStateOf(false) }
    // Passed to SettingsPanel as initialTab, so it only sets the tab shown when the panel opens.
    var settingsTab by remember { mutableStateOf(SettingsTab.SCENE) }
    // Set once from the current configuration. After that, only AmbientScreen's
    // onPortraitDetermined callback updates it.
    var portrait by remember { mutableStateOf(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) }

    // The picker allows at most 12 images per pick. The whole result list is handed to importUris
    // unchanged, including an empty list when nothing is picked.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(12)) { uris: List<Uri> ->
        viewModel.importUris(uris)
    }

    // Re-runs ensureLoaded when the orientation flips, the selected scene's id changes (including
    // to or from null), or depth is toggled. Changes to other settings fields do not trigger a
    // reload.
    LaunchedEffect(portrait, ui.selectedScene?.id, settings.depthEnabled) {
        viewModel.ensureLoaded(portrait, settings.depthEnabled)
    }
    // The keys restart this loop whenever the panel opens or closes or the import's total or done
    // state changes, so the captured values stay current. After each restart the first evaluation
    // waits one second. The busy flag is true only when total is positive and done is false; for
    // example, total 3 with done false passes true.
    LaunchedEffect(settingsOpen, ui.importing.total, ui.importing.done) {
        while (true) {
            delay(1000L)
            viewModel.evaluateMode(settingsOpen, ui.importing.total > 0 && !ui.importing.done)
        }
    }
    // A new message restarts the 3.2 second timer. Setting an equal message again keeps the same
    // key, so the timer does not restart.
    LaunchedEffect(ui.message) {
        if (ui.message != null) {
            delay(3_200L)
            viewModel.clearMessage()
        }
    }

    // Back is always consumed; it only closes the settings panel when open.
    BackHandler(enabled = true) {
        // When the panel is closed, back is still consumed but does nothing.
        if (settingsOpen) settingsOpen = false
    }

    // Later children draw above earlier ones, so the stack is the scene, then the settings panel,
    // then the toast.
    Box(Modifier.fillMaxSize().background(Luma.ink), contentAlignment = Alignment.TopStart) {
        AmbientScreen(
            settings = settings,
            ui = ui,
            mode = mode,
            onOpenSettings = { tab ->
                settingsTab = tab
                settingsOpen = true
                viewModel.onUserInteraction()
            },
            onToggleRain = { viewModel.updateSettings { it.copy(rainEnabled = !it.rainEnabled) } },
            onToggleDepth = {
                viewModel.updateSettings { it.copy(depthEnabled = !it.depthEnabled) }
            },
            onInteraction = { viewModel.onUserInteraction() },
            onPortraitDetermined = { portrait = it }
        )

        AnimatedVisibility(settingsOpen, enter = fadeIn(), exit = fadeOut()) {
            SettingsPanel(
                settings = settings,
                ui = ui,
                initialTab = settingsTab,
                onClose = { settingsOpen = false },
                onSettings = { transform -> viewModel.updateSettings(transform) },
                onSelectScene = viewModel::selectScene,
                onImport = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onDeleteScene = viewModel::deleteScene,
                onReanalyzeDepth = viewModel::reanalyzeDepth,
                onResetAll = viewModel::resetAll
            )
        }

        val importing = ui.importing
        // The import toast takes priority. While total is above zero, any message is hidden, but
        // its clear timer keeps running, so the message can expire without being shown.
        if (importing.total > 0) {
            ImportToast(importing, Modifier.align(Alignment.BottomCenter))
        } else if (ui.message != null) {
            MessageToast(ui.message!!, Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun ImportToast(progress: ImportProgress, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .padding(bottom = 30.dp)
            .background(Color(0xE60A1117), RoundedCornerShape(100))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(100))
            .padding(horizontal = 18.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The spinner shows only while the import is running. Once done, the pill shows just the
        // completion text, and the running text shows current/total and the label.
        if (!progress.done) {
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                color = Luma.amber,
                strokeWidth = 1.4.dp
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            if (progress.done) "图片已加入场景" else "正在导入 ${progress.current}/${progress.total} · ${progress.label}",
            color = Luma.white.copy(alpha = 0.85f),
            fontSize = 11.sp
        )
    }
}

@Composable
private fun MessageToast(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .padding(bottom = 30.dp)
            .background(Color(0xE60A1117), RoundedCornerShape(100))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(100))
            .padding(horizontal = 18.dp, vertical = 11.dp),
        color = Luma.white.copy(alpha = 0.85f),
        fontSize = 11.sp
    )
}
