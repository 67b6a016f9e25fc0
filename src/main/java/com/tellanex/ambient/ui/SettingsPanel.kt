/*
 * Renders the settings sheet and its dialogs. SettingsPanel keeps the current tab and the dialog
 * flags in remembered state and hands them to SettingsPanelBoxContent. It then stacks the delete,
 * reset and licence dialogs over that content in one box. SettingsSurface lays out the header, the
 * tab strip and the page, using a fixed rail when isTablet and a scrolling row otherwise.
 * TabContent picks the page by tab and turns every control into a function passed to onUpdate,
 * which copies LumaSettings with one field changed. The private rows are stateless: they show the
 * value they are given and report changes through callbacks, so a control moves only after the
 * caller feeds back new settings.
 */
package com.tellanex.ambient.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellanex.ambient.LumaUiState
import com.tellanex.ambient.data.ClockFace
import com.tellanex.ambient.data.GlassTone
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.SceneItem
import kotlin.math.roundToInt

/** The settings sheet over the ambient screen, with its confirm and licence dialogs. */
@Composable
fun SettingsPanel(
    settings: LumaSettings,
    ui: LumaUiState,
    initialTab: SettingsTab,
    onClose: () -> Unit,
    onSettings: ((LumaSettings) -> LumaSettings) -> Unit,
    onSelectScene: (SceneItem) -> Unit,
    onImport: () -> Unit,
    onDeleteScene: (SceneItem) -> Unit,
    onReanalyzeDepth: () -> Unit,
    onResetAll: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on initialTab, so a different initialTab from the caller resets the selection, while
    // tab changes made inside the panel survive recomposition.
    val tab = remember(initialTab) { mutableStateOf(initialTab) }
    // Null means no delete dialog is shown; a non-null value is the scene waiting for
    // confirmation.
    val deleteTarget = remember { mutableStateOf<SceneItem?>(null) }
    val showLicenses = remember { mutableStateOf(false) }
    val showReset = remember { mutableStateOf(false) }
    // Remembered per context so the lambda keeps one identity across recompositions.
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    val openHomeSettings = remember(context) {
        { context.startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    // Children of this box are stacked in call order, so each dialog below is drawn above the
    // panel content and above the dialogs called before it.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        SettingsPanelBoxContent(
            onClose, tab, settings, ui, onSettings, onSelectScene, onImport, onReanalyzeDepth,
            openHomeSettings, deleteTarget, showLicenses, showReset,
        )
        // The scene is bound to a local before the state is cleared, so the dialog closes in the
        // same step and onDeleteScene still receives the right item.
        deleteTarget.value?.let { scene ->
            PanelDialog("移除场景", "「${scene.title}」和它的景深缓存会被删除。", "移除", Luma.danger, onDismiss = { deleteTarget.value = null }) {
                deleteTarget.value = null
                onDeleteScene(scene)
            }
        }
        // Same order as the delete dialog: the flag is cleared first so the dialog disappears,
        // then the caller's reset runs.
        if (showReset.value) {
            PanelDialog("恢复默认设置", "所有设置回到初始状态，场景切回雾山守夜；导入的图片会保留。", "恢复", Luma.amber, onDismiss = { showReset.value = false }) {
                showReset.value = false
                onResetAll()
            }
        }
        // Passing null as the confirm label leaves only the dismiss button, and onConfirm keeps
        // its empty default.
        if (showLicenses.value) {
            PanelDialog("开源许可", Licenses, null, Luma.amber, onDismiss = { showLicenses.value = false })
        }
    }
}

/**
 * The body of the licence dialog. PanelDialog shows it in a single Text, so the embedded line
 * breaks, including the blank line before the last sentence, are kept.
 */
private const val Licenses = "Jetpack Compose、AndroidX Activity / Core / Lifecycle\n" +
    "Kotlin 标准库、kotlinx.coroutines\n" +
    "TensorFlow Lite\n\n均以 Apache License 2.0 授权。"

/** The sheet: a header with the tab's label and a close button, the tab row or rail, the page. */
@Composable
internal fun SettingsSurface(
    modifier: Modifier,
    isTablet: Boolean,
    tab: SettingsTab,
    onTabChange: (SettingsTab) -> Unit,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Taps on the sheet stop here instead of reaching the scrim below, which would close it.
    Column(
        modifier.background(Luma.panel).pointerInput(Unit) { detectTapGestures {} }
            .windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 22.dp, vertical = 18.dp),
    ) {
        // The weighted Spacer takes all free width, which pushes the close button to the right
        // edge whatever the label's length.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tab.label, color = Luma.white, fontSize = 20.sp, fontWeight = FontWeight.Light, letterSpacing = 1.sp)
            Spacer(Modifier.weight(1f))
            // The button shows only a glyph, so the semantics block gives screen readers a spoken
            // label for it.
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(Luma.glass).clickable(onClick = onClose)
                    .semantics { contentDescription = "关闭" },
                contentAlignment = Alignment.Center,
            ) { GlyphIcon(Glyph.CLOSE, Modifier.size(18.dp)) }
        }
        Spacer(Modifier.height(14.dp))
        // On tablets the rail has a fixed 120dp width and the page takes the rest of the row
        // through weight.
        if (isTablet) {
            Row {
                Column(Modifier.width(120.dp)) {
                    SettingsTab.entries.forEach { TabItem(it, it == tab, onTabChange) }
                }
                Box(Modifier.weight(1f)) { content() }
            }
        } else {
            // On narrow screens every tab stays reachable by scrolling the row sideways, and the
            // page sits below it instead of beside it.
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                SettingsTab.entries.forEach { TabItem(it, it == tab, onTabChange) }
            }
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}

@Composable
private fun TabItem(tab: SettingsTab, selected: Boolean, onTabChange: (SettingsTab) -> Unit) {
    // Clipping comes before the background so the highlight is rounded. Clickable comes before the
    // inner padding, so the whole pill is tappable, while the outer 2dp stays outside the ripple.
    Row(
        Modifier.padding(2.dp).clip(RoundedCornerShape(18.dp))
            .background(if (selected) Luma.glassStrong else Color.Transparent)
            .clickable { onTabChange(tab) }.padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(tab.glyph, Modifier.size(15.dp), color = if (selected) Luma.amber else Luma.muted)
        Spacer(Modifier.width(7.dp))
        Text(tab.label, color = if (selected) Luma.amber else Luma.muted, fontSize = 12.sp, letterSpacing = 0.6.sp)
    }
}

/** One page per tab; every change goes through onUpdate. */
@Composable
internal fun TabContent(
    tab: SettingsTab,
    settings: LumaSettings,
    ui: LumaUiState,
    onUpdate: ((LumaSettings) -> LumaSettings) -> Unit,
    onSelectScene: (SceneItem) -> Unit,
    onImport: () -> Unit,
    onDeleteRequest: (SceneItem) -> Unit,
    onReanalyzeDepth: () -> Unit,
    openHomeSettings: () -> Unit,
    showLicenses: () -> Unit,
    showReset: () -> Unit,
) {
    // The scroll state is remembered outside the when, so it belongs to this Column rather than to
    // any one tab's page.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        when (tab) {
            SettingsTab.SCENE -> {
                // Selection is matched by id. When ui.selectedScene is null, no card is marked.
                ui.scenes.forEach { scene ->
                    SceneCard(scene, scene.id == ui.selectedScene?.id, { onSelectScene(scene) }, { onDeleteRequest(scene) })
                }
                ActionRow(Glyph.UPLOAD, "导入照片", "从相册选择，最多 12 张", onImport)
            }
            SettingsTab.CLOCK -> {
                Section("表盘")
                // Each enum entry becomes one Choice, and the checked one is whichever equals
                // settings.clockFace. A tap sends a copy with only clockFace replaced.
                ClockFace.entries.forEach { face ->
                    Choice(face.label, face.caption, settings.clockFace == face) { onUpdate { it.copy(clockFace = face) } }
                }
                Section("显示")
                // Each switch reports its new boolean, and the update copies the settings with
                // just that field set.
                SwitchRow("显示秒", settings.showSeconds) { v -> onUpdate { it.copy(showSeconds = v) } }
                SwitchRow("24 小时制", settings.use24Hour) { v -> onUpdate { it.copy(use24Hour = v) } }
                SwitchRow("显示日期", settings.showDate) { v -> onUpdate { it.copy(showDate = v) } }
                SwitchRow("显示电量", settings.showBattery) { v -> onUpdate { it.copy(showBattery = v) } }
                SwitchRow("显示第几天", settings.showDayCount) { v -> onUpdate { it.copy(showDayCount = v) } }
                Section("玻璃")
                GlassTone.entries.forEach { tone ->
                    Choice(tone.label, null, settings.glassTone == tone) { onUpdate { it.copy(glassTone = tone) } }
                }
                // The readout goes through percent, so for example a glassIntensity of 0.456 shows
                // as 46%.
                SliderRow("玻璃强度", settings.glassIntensity, 0f..1f, percent(settings.glassIntensity)) { v -> onUpdate { it.copy(glassIntensity = v) } }
            }
            SettingsTab.RAIN -> {
                SwitchRow("雨效", settings.rainEnabled) { v -> onUpdate { it.copy(rainEnabled = v) } }
                SliderRow("雨量", settings.rainIntensity, 0f..1f, percent(settings.rainIntensity)) { v -> onUpdate { it.copy(rainIntensity = v) } }
                SliderRow("风", settings.rainWind, 0f..1f, percent(settings.rainWind)) { v -> onUpdate { it.copy(rainWind = v) } }
                SwitchRow("玻璃水珠", settings.rainBeads) { v -> onUpdate { it.copy(rainBeads = v) } }
                SwitchRow("闪电", settings.rainLightning) { v -> onUpdate { it.copy(rainLightning = v) } }
                Section("帧率")
                // Only 60 and 30 are offered, so a stored frameRate with any other value leaves
                // neither choice checked.
                listOf(60, 30).forEach { rate ->
                    Choice("$rate 帧", null, settings.frameRate == rate) { onUpdate { it.copy(frameRate = rate) } }
                }
            }
            SettingsTab.DEPTH -> {
                SwitchRow("景深分层", settings.depthEnabled) { v -> onUpdate { it.copy(depthEnabled = v) } }
                SliderRow("视差强度", settings.depthStrength, 0f..1f, percent(settings.depthStrength)) { v -> onUpdate { it.copy(depthStrength = v) } }
                SliderRow("背景虚化", settings.depthBlur, 0f..1f, percent(settings.depthBlur)) { v -> onUpdate { it.copy(depthBlur = v) } }
                Section("识别")
                // Loading is tested first, so while ui.depthLoading is true the caption shows the
                // loading text even if depthReady is also true.
                val state = when {
                    ui.depthLoading -> "正在识别"
                    ui.depthReady -> "已完成"
                    else -> "未识别"
                }
                Caption(state)
                // The detail line appears only when depthMeta is non-null. Both confidence and
                // subjectArea are formatted through percent.
                ui.depthMeta?.let { meta ->
                    Caption("置信度 ${percent(meta.confidence)} · ${if (meta.faceFound) "检测到人脸" else "未检测到人脸"} · 主体占比 ${percent(meta.subjectArea)}")
                }
                ActionRow(Glyph.REFRESH, "重新识别", null, onReanalyzeDepth)
            }
            SettingsTab.SCREEN -> {
                SwitchRow("保持常亮", settings.keepAwake) { v -> onUpdate { it.copy(keepAwake = v) } }
                Section("屏保")
                SwitchRow("闲置后进入屏保", settings.screensaverEnabled) { v -> onUpdate { it.copy(screensaverEnabled = v) } }
                // The slider works in floats and the value is rounded to whole minutes. For
                // example, dragging to 14.6 stores 15, and the readout shows the stored integer.
                SliderRow("屏保等待", settings.screensaverMinutes.toFloat(), 1f..120f, "${settings.screensaverMinutes} 分钟") { v -> onUpdate { it.copy(screensaverMinutes = v.roundToInt()) } }
                SwitchRow("屏保时显示雨效", settings.screensaverShowRain) { v -> onUpdate { it.copy(screensaverShowRain = v) } }
                // Dimness is limited to 0.05 to 0.7 here, so the readout runs from 5% to 70%.
                SliderRow("屏保暗度", settings.screensaverDim, 0.05f..0.7f, percent(settings.screensaverDim)) { v -> onUpdate { it.copy(screensaverDim = v) } }
                Section("息屏时钟")
                SwitchRow("闲置后进入息屏时钟", settings.aodEnabled) { v -> onUpdate { it.copy(aodEnabled = v) } }
                // The always-on wait allows up to 240 minutes, twice the screensaver's 120, and it
                // is rounded the same way.
                SliderRow("息屏等待", settings.aodMinutes.toFloat(), 1f..240f, "${settings.aodMinutes} 分钟") { v -> onUpdate { it.copy(aodMinutes = v.roundToInt()) } }
                SwitchRow("息屏时显示雨效", settings.aodShowRain) { v -> onUpdate { it.copy(aodShowRain = v) } }
                // Brightness is limited to 0.02 to 0.5. With roundToInt, 0.02 reads as 2%.
                SliderRow("息屏亮度", settings.aodDim, 0.02f..0.5f, percent(settings.aodDim)) { v -> onUpdate { it.copy(aodDim = v) } }
                SwitchRow("防烧屏位移", settings.burnInProtection) { v -> onUpdate { it.copy(burnInProtection = v) } }
                Section("系统")
                SwitchRow("隐藏系统栏", settings.hideSystemBars) { v -> onUpdate { it.copy(hideSystemBars = v) } }
                SwitchRow("减少动态", settings.reduceMotion) { v -> onUpdate { it.copy(reduceMotion = v) } }
                SwitchRow("显示操作提示", settings.showHints) { v -> onUpdate { it.copy(showHints = v) } }
                SwitchRow("开机自动启动", settings.autoStart) { v -> onUpdate { it.copy(autoStart = v) } }
                // Opens the system home-app settings through the remembered lambda from
                // SettingsPanel.
                ActionRow(Glyph.HOME, "设为桌面应用", "在系统设置中选择默认桌面", openHomeSettings)
            }
            SettingsTab.ABOUT -> {
                Text("拾光 · LUMA", color = Luma.white, fontSize = 18.sp, fontWeight = FontWeight.Light, letterSpacing = 2.sp)
                Caption("氛围时钟：场景、景深、雨与光。")
                Spacer(Modifier.height(10.dp))
                // These rows only call the callbacks they were handed, so which dialog appears is
                // decided by the caller.
                ActionRow(Glyph.INFO, "开源许可", null, showLicenses)
                ActionRow(Glyph.REFRESH, "恢复默认设置", null, showReset)
            }
        }
    }
}

/**
 * Scales by 100 and rounds ties upward, so 0.125 becomes 12.5, then 13, and shows as "13%".
 */
private fun percent(value: Float) = "${(value * 100).roundToInt()}%"

@Composable
private fun Section(title: String) {
    // The top padding is larger than the bottom, which separates one group from the next.
    Text(title, Modifier.padding(top = 18.dp, bottom = 6.dp), color = Luma.mutedDim, fontSize = 10.sp, letterSpacing = 1.4.sp)
}

@Composable
private fun Caption(text: String) {
    Text(text, Modifier.padding(vertical = 4.dp), color = Luma.muted, fontSize = 12.sp)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggleable node with Role.Switch, so tapping the label flips the value
    // and accessibility services see one switch.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 8.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Luma.white, fontSize = 14.sp)
        // onCheckedChange is null, so the Switch only displays the state and leaves all input to
        // the row.
        Switch(
            checked, onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = Luma.amber, checkedThumbColor = Luma.ink, uncheckedTrackColor = Luma.inkSoft, uncheckedThumbColor = Luma.muted),
        )
    }
}

@Composable
private fun SliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, readout: String, onChange: (Float) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = 4.dp)) {
        Row {
            Text(label, Modifier.weight(1f), color = Luma.white, fontSize = 14.sp)
            Text(readout, color = Luma.muted, fontSize = 12.sp)
        }
        // onChange is passed straight through, so every drag step becomes its own onUpdate call.
        Slider(
            value, onChange, valueRange = range,
            colors = SliderDefaults.colors(thumbColor = Luma.amber, activeTrackColor = Luma.amber, inactiveTrackColor = Luma.line),
        )
    }
}

/** One option of a group; the chosen one is marked with a check. */
@Composable
private fun Choice(label: String, caption: String?, selected: Boolean, onClick: () -> Unit) {
    // The border uses the same 14dp shape as the clip, so the outline follows the rounded
    // background.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(14.dp))
            .background(if (selected) Luma.glassStrong else Luma.glass)
            .border(1.dp, if (selected) Luma.amber.copy(alpha = 0.6f) else Luma.line, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (selected) Luma.amber else Luma.white, fontSize = 14.sp)
        // The two leading spaces separate the caption from the label, since both sit in the same
        // row.
        caption?.let { Text("  $it", color = Luma.muted, fontSize = 11.sp) }
        Spacer(Modifier.weight(1f))
        // The weighted Spacer pushes the check mark to the trailing edge.
        if (selected) GlyphIcon(Glyph.CHECK, Modifier.size(16.dp), color = Luma.amber)
    }
}

@Composable
private fun ActionRow(glyph: Glyph, label: String, caption: String?, onClick: () -> Unit) {
    // The row has the same rounded, padded, fully clickable layout as Choice, with a fixed glass
    // background instead of a selected state.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(14.dp)).background(Luma.glass)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(glyph, Modifier.size(18.dp), color = Luma.amber)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = Luma.white, fontSize = 14.sp)
            caption?.let { Text(it, color = Luma.muted, fontSize = 11.sp) }
        }
        // The trailing chevron is purely decorative; the click is handled by the whole row.
        GlyphIcon(Glyph.CHEVRON_RIGHT, Modifier.size(14.dp), color = Luma.muted)
    }
}

@Composable
private fun SceneCard(scene: SceneItem, selected: Boolean, onSelect: () -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    // Starts as null and reloads whenever scene.id changes. If loadSceneThumb returns null, the
    // placeholder stays.
    val thumb by produceState<ImageBitmap?>(null, scene.id) { value = loadSceneThumb(scene, context)?.asImageBitmap() }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(16.dp))
            .background(if (selected) Luma.glassStrong else Luma.glass)
            .border(1.dp, if (selected) Luma.amber.copy(alpha = 0.6f) else Luma.line, RoundedCornerShape(16.dp))
            .clickable(onClick = onSelect).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 84 by 52dp box shows the inkSoft fill until a thumbnail exists.
        // ContentScale.Crop then fills it without letterboxing.
        Box(Modifier.size(width = 84.dp, height = 52.dp).clip(RoundedCornerShape(10.dp)).background(Luma.inkSoft)) {
            thumb?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(scene.title, color = if (selected) Luma.amber else Luma.white, fontSize = 14.sp)
            Text(scene.subtitle, color = Luma.muted, fontSize = 11.sp)
        }
        if (selected) GlyphIcon(Glyph.CHECK, Modifier.size(16.dp), color = Luma.amber)
        // Only scenes with isUser set get a delete button. Its own clickable sits inside the
        // row's, so a tap on it goes to onDelete and does not select the scene.
        if (scene.isUser) {
            Box(
                Modifier.padding(start = 6.dp).size(34.dp).clip(CircleShape).clickable(onClick = onDelete)
                    .semantics { contentDescription = "删除" },
                contentAlignment = Alignment.Center,
            ) { GlyphIcon(Glyph.TRASH, Modifier.size(16.dp), color = Luma.danger) }
        }
    }
}

/** A dialog card inside the panel; without a confirm label it only closes. */
@Composable
private fun PanelDialog(title: String, text: String, confirm: String?, confirmColor: Color, onDismiss: () -> Unit, onConfirm: () -> Unit = {}) {
    // The scrim covers the whole panel, and any tap on it that the card does not consume dismisses
    // the dialog.
    Box(Modifier.fillMaxSize().background(Luma.scrim).pointerInput(Unit) { detectTapGestures { onDismiss() } }, contentAlignment = Alignment.Center) {
        // The empty tap detector on the card consumes taps inside it, so they never reach the
        // scrim's dismiss handler.
        Column(
            Modifier.widthIn(max = 380.dp).padding(24.dp).clip(RoundedCornerShape(22.dp)).background(Luma.panel)
                .border(1.dp, Luma.lineStrong, RoundedCornerShape(22.dp)).pointerInput(Unit) { detectTapGestures {} }.padding(22.dp),
        ) {
            Text(title, color = Luma.white, fontSize = 17.sp)
            Spacer(Modifier.height(10.dp))
            Text(text, color = Luma.muted, fontSize = 13.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The dismiss button is always present. Its label switches between close and
                // cancel depending on whether a confirm label was given.
                DialogButton(if (confirm == null) "关闭" else "取消", Luma.muted, onDismiss)
                // The confirm button appears only when a label was given, and it is drawn in the
                // caller's confirmColor.
                if (confirm != null) DialogButton(confirm, confirmColor, onConfirm)
            }
        }
    }
}

@Composable
private fun DialogButton(label: String, color: Color, onClick: () -> Unit) {
    // RoundedCornerShape(100) is a percentage, which makes a pill. Clipping before clickable keeps
    // the ripple inside it.
    Text(
        label,
        Modifier.clip(RoundedCornerShape(100)).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 9.dp),
        color = color, fontSize = 13.sp,
    )
}
