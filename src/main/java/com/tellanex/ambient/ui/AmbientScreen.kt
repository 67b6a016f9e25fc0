/*
 * Draws a full-screen ambient clock stage in Compose, layered back to front: the scene image
 * (optionally split into depth layers that shift with device tilt), bokeh, rain, scrims, a
 * mode-dependent dim, the clock, droplets, and fading chrome with a status row and an action dock.
 * AmbientScreen holds the shared state (current time, battery reading, parallax offset, chrome
 * visibility) and passes it down to the private layer composables. ScreenMode drives most choices:
 * ACTIVE can show chrome, SCREENSAVER dims and shows a wake hint, and AOD darkens heavily, ticks
 * per minute and drifts the clock. Battery and tilt inputs are registered inside
 * DisposableEffects, and each effect returns a disposal object built from what it registered.
 */
package com.tellanex.ambient.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.core.content.ContextCompat
import com.tellanex.ambient.LumaUiState
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.ScreenMode
import java.time.ZonedDateTime
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay

@Composable
fun AmbientScreen(
    settings: LumaSettings,
    ui: LumaUiState,
    mode: ScreenMode,
    onOpenSettings: (SettingsTab) -> Unit,
    onToggleRain: () -> Unit,
    onToggleDepth: () -> Unit,
    onInteraction: () -> Unit,
    onPortraitDetermined: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints exposes maxWidth and maxHeight, so orientation comes from the space
    // actually given to the screen; a square area counts as landscape.
    BoxWithConstraints(modifier.fillMaxSize().background(Luma.ink)) {
        val portrait = maxHeight > maxWidth
        val density = LocalDensity.current
        val context = LocalContext.current
        // Keyed on portrait, so this relaunches only when the orientation flips; PortraitReporter
        // is built from the callback and the current flag, then run with this coroutine scope.
        LaunchedEffect(portrait) { PortraitReporter(onPortraitDetermined, portrait)(this) }
        // Tilt offset in pixels; it is Offset.Zero in AOD, with reduced motion, or with depth off,
        // so callers can apply it unconditionally.
        val parallax = rememberParallax(settings, mode)
        var now by remember { mutableStateOf(ZonedDateTime.now()) }
        // Restarts when the mode or the seconds setting changes, so switching into AOD moves to
        // minute ticks right away instead of after the pending delay.
        LaunchedEffect(mode, settings.showSeconds) {
            // Tick on the next second or minute boundary.
            while (true) {
                // Read before sleeping, so a restart shows the current time immediately rather
                // than one tick later.
                now = ZonedDateTime.now()
                val tick = if (settings.showSeconds && mode != ScreenMode.AOD) 1_000L else 60_000L
                // Sleeps until the next multiple of tick in epoch milliseconds; with a 60 000 ms
                // tick and 7 400 ms past the boundary, it waits 52 600 ms, so the minute display
                // does not lag behind the real change.
                delay(tick - System.currentTimeMillis() % tick)
            }
        }
        val battery = rememberBatteryState()
        // remember(mode) rebuilds this on every mode change, so entering ACTIVE starts with the
        // chrome shown and any other mode starts with it hidden.
        var chromeVisible by remember(mode) { mutableStateOf(mode == ScreenMode.ACTIVE) }
        // Counts dock actions, which keep the chrome shown.
        var dockUses by remember { mutableStateOf(0) }
        // Keyed on chromeVisible and dockUses, so showing the chrome or using the dock starts a
        // fresh 6 s countdown.
        LaunchedEffect(mode, chromeVisible, dockUses) {
            // Chrome hides itself after a while of no interaction.
            if (mode == ScreenMode.ACTIVE && chromeVisible) {
                // If the user taps again before this fires, chromeVisible changes, this coroutine
                // is cancelled, and the timer never hides the chrome by mistake.
                delay(6_000L)
                chromeVisible = false
            }
        }
        LaunchedEffect(mode) {
            // Forces the chrome off when leaving ACTIVE, so the dock and status row cannot stay
            // visible over the screensaver or AOD.
            if (mode != ScreenMode.ACTIVE) chromeVisible = false
        }
        val dim by animateFloatAsState(
            targetValue = when (mode) {
                ScreenMode.ACTIVE -> 0f
                // Example: screensaverDim 0.5 gives 0.425; the clamp keeps the scene from going
                // fully clear or too dark.
                ScreenMode.SCREENSAVER -> (settings.screensaverDim * 0.85f).coerceIn(0.08f, 0.62f)
                // Higher aodDim gives a lower black alpha. Example: aodDim 0.5 gives 0.74, which
                // the clamp raises to 0.78, so AOD always stays at least that dark.
                ScreenMode.AOD -> (0.84f - settings.aodDim * 0.2f).coerceIn(0.78f, 0.92f)
            },
            animationSpec = tween(900), label = "ambient-dim",
        )
        // Separate alpha for the top status row; its 450 ms fade is shorter than the dim's 900 ms
        // transition.
        val chrome by animateFloatAsState(
            targetValue = if (mode == ScreenMode.ACTIVE && chromeVisible) 1f else 0f,
            animationSpec = tween(450), label = "chrome",
        )

        Box(Modifier.fillMaxSize()) {
            // Full-screen tap catcher placed first in the stack; every tap reports an interaction,
            // but only ACTIVE toggles the chrome.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(mode) {
                        // pointerInput is keyed on mode so the gesture block captures the current
                        // mode; without the key it would keep testing the mode from the first
                        // composition.
                        detectTapGestures {
                            onInteraction()
                            if (mode == ScreenMode.ACTIVE) chromeVisible = !chromeVisible
                        }
                    },
            )
            // Depth layers are used only when the depth result is ready and the user has depth
            // enabled; otherwise the single poster image is drawn.
            SceneBackdrop(ui.image, ui.foreground, ui.background, ui.depthReady && settings.depthEnabled, settings, mode, parallax)
            // Bokeh depends on the same depth conditions and is also dropped in AOD.
            if (ui.depthReady && settings.depthEnabled && mode != ScreenMode.AOD) BokehLayer(Modifier.fillMaxSize(), settings.depthBlur)
            RainLayer(settings, mode, Modifier.fillMaxSize(), 31)
            // Legibility scrims over the scene.
            StageScrims(mode)
            // Dim sits above the scene, effects and scrims but below the clock, so the clock keeps
            // full contrast while the scene is darkened.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = dim)))

            if (mode == ScreenMode.AOD) {
                val minute = now.minute
                // Burn-in drift depends only on the minute, and AOD ticks once a minute, so the
                // clock moves to a new spot each minute, at most 9 dp sideways and 6 dp
                // vertically.
                val drift = if (settings.burnInProtection) with(density) {
                    Offset(
                        (sin(minute * 0.73).toFloat() * 9f).dp.toPx(),
                        (cos(minute * 0.51).toFloat() * 6f).dp.toPx(),
                    )
                } else Offset.Zero
                // offset with a lambda applies the shift at placement time, and the pixel offsets
                // are rounded to whole pixels.
                Box(Modifier.fillMaxSize().offset { IntOffset(drift.x.roundToInt(), drift.y.roundToInt()) }) {
                    // Seconds are forced off here whatever the setting, matching the minute-only
                    // tick used in AOD.
                    AodClock(settings.copy(showSeconds = false), now, battery, Modifier.fillMaxSize())
                }
            } else {
                // ACTIVE and SCREENSAVER share this clock; it also gets the glass backdrop image
                // from the UI state.
                ClockLayer(settings, mode, now, battery, ui.glassBackdrop, Modifier.fillMaxSize())
            }
            // Composed only in SCREENSAVER, so the hint's delayed fade-in starts again each time
            // the screensaver begins.
            if (mode == ScreenMode.SCREENSAVER) ScreensaverHint(Modifier.align(Alignment.BottomCenter))
            DropletOverlay(settings, mode, Modifier.fillMaxSize(), 77)

            val cutout = WindowInsets.displayCutout
            // Top chrome — quiet, just a brand mark, scene readout, status dot.
            Row(
                Modifier.fillMaxWidth().windowInsetsPadding(cutout)
                    .padding(start = 30.dp, top = 24.dp, end = 30.dp)
                    .alpha(chrome),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
            ) {
                // Brand dot in amber.
                Box(Modifier.size(7.dp).clip(CircleShape).background(Luma.amber))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("拾光 · LUMA", color = Luma.white.copy(alpha = 0.92f), fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
                    Spacer(Modifier.height(3.dp))
                    // When no scene is selected, fixed fallback title and subtitle strings are
                    // shown.
                    val scene = ui.selectedScene
                    Text(
                        "${scene?.title ?: "雾山守夜"}  /  ${scene?.subtitle ?: "极光与守夜人"}",
                        color = Luma.white.copy(alpha = 0.4f), fontSize = 10.sp, letterSpacing = 0.5.sp,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Depth progress chip appears only while depth estimation is loading, before the
                // status chip.
                if (ui.depthLoading) { DepthChip(); Spacer(Modifier.width(10.dp)) }
                StatusChip(mode, battery)
            }

            // Floating action dock; fades with the chrome.
            AnimatedVisibility(
                visible = mode == ScreenMode.ACTIVE && chromeVisible,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 26.dp),
                enter = fadeIn(tween(260)) + slideInVertically(tween(300)) { full -> full / 3 },
                exit = fadeOut(tween(220)) + slideOutVertically(tween(260)) { full -> full / 3 },
            ) {
                // Each dock action first runs this onInteraction, which keeps the chrome shown and
                // bumps dockUses, so the 6 s hide countdown restarts even when chromeVisible is
                // already true.
                StageDock(
                    settings,
                    onScene = { onOpenSettings(SettingsTab.SCENE) },
                    onSettings = { onOpenSettings(SettingsTab.SCREEN) },
                    onToggleRain = onToggleRain,
                    onToggleDepth = onToggleDepth,
                    onInteraction = { chromeVisible = true; dockUses++; onInteraction() },
                )
            }

            // Transient loading capsule and error text.
            if (ui.loading) {
                // The top padding pushes the capsule 80 dp below centre so it does not sit on the
                // clock.
                Box(
                    Modifier.align(Alignment.Center).padding(top = 80.dp)
                        .clip(RoundedCornerShape(100)).background(Color.Black.copy(alpha = 0.34f)).padding(horizontal = 18.dp, vertical = 10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(13.dp), color = Luma.amber, strokeWidth = 1.4.dp)
                        Spacer(Modifier.width(9.dp))
                        Text("正在载入场景", color = Luma.white.copy(alpha = 0.7f), fontSize = 11.sp)
                    }
                }
            }
            // A non-null loadError is shown centred; it can appear alongside the loading capsule.
            ui.loadError?.let {
                Text(it, Modifier.align(Alignment.Center).padding(horizontal = 40.dp), color = Luma.white.copy(alpha = 0.7f), fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            // Shown only once the chrome is hidden and its fade is mostly done (alpha below 0.2),
            // so the hint and the dock never overlap on screen.
            if (settings.showHints && mode == ScreenMode.ACTIVE && !chromeVisible && chrome < 0.2f) {
                Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp).alpha(0.30f)) {
                    Text("轻触画面 · 唤出控制", color = Luma.white, fontSize = 9.sp, letterSpacing = 1.6.sp)
                }
            }
        }
    }
}

/** Glass dock with 4 ghost actions: scene · rain · depth · settings. */
@Composable
private fun StageDock(settings: LumaSettings, onScene: () -> Unit, onSettings: () -> Unit, onToggleRain: () -> Unit, onToggleDepth: () -> Unit, onInteraction: () -> Unit) {
    // Translucent dark glass with a faint 1 dp border; clip and border share the same 30 dp radius
    // so the edges line up.
    Row(
        Modifier
            .clip(RoundedCornerShape(30.dp))
            .background(Color(0x8F0A1117))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(30.dp))
            .padding(horizontal = 6.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The scene and settings items are never shown as selected; rain and depth reflect their
        // current settings.
        DockItem(Glyph.IMAGE, "场景", selected = false) { onInteraction(); onScene() }
        DockItem(Glyph.RAIN, "雨效", selected = settings.rainEnabled) { onInteraction(); onToggleRain() }
        DockItem(Glyph.DEPTH, "景深", selected = settings.depthEnabled) { onInteraction(); onToggleDepth() }
        DockItem(Glyph.SLIDERS, "设置", selected = false) { onInteraction(); onSettings() }
    }
}

@Composable
private fun DockItem(glyph: Glyph, label: String, selected: Boolean, onClick: () -> Unit) {
    // Kept across recompositions so the clickable keeps a stable interaction source.
    val interactionSource = remember { MutableInteractionSource() }
    // indication is null, so a press shows no ripple; the clip only shapes the touch area.
    Column(
        Modifier.clip(RoundedCornerShape(24.dp)).clickable(interactionSource, null, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Selected items turn amber; unselected ones use dimmed white for both glyph and label.
        GlyphIcon(glyph, Modifier.size(17.dp), color = if (selected) Luma.amber else Luma.white.copy(alpha = 0.66f), scale = 0.9f)
        Spacer(Modifier.height(4.dp))
        Text(label, color = if (selected) Luma.amber.copy(alpha = 0.9f) else Luma.white.copy(alpha = 0.52f), fontSize = 9.sp, letterSpacing = 0.8.sp)
    }
}

@Composable
private fun DepthChip() {
    // Pill chip: RoundedCornerShape(100) is a 100 percent corner radius, so the ends are fully
    // round.
    Row(
        Modifier.clip(RoundedCornerShape(100)).background(Color.Black.copy(alpha = 0.26f))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(100)).padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(9.dp), color = Luma.mint, strokeWidth = 1.1.dp)
        Spacer(Modifier.width(7.dp))
        Text("端侧景深识别中", color = Luma.white.copy(alpha = 0.56f), fontSize = 9.sp, letterSpacing = 0.5.sp)
    }
}

@Composable
private fun StatusChip(mode: ScreenMode, state: BatteryState) {
    Row(
        Modifier.clip(RoundedCornerShape(100)).background(Color.Black.copy(alpha = 0.20f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(100)).padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mint dot in ACTIVE, amber in every other mode.
        Box(Modifier.size(5.dp).clip(CircleShape).background(if (mode == ScreenMode.ACTIVE) Luma.mint else Luma.amber))
        Spacer(Modifier.width(7.dp))
        // Percent is always shown, followed by one of two fixed labels depending on whether the
        // battery is charging or full.
        Text(
            if (state.charging) "${state.percent}%  ·  充电中" else "${state.percent}%  ·  常亮",
            color = Luma.white.copy(alpha = 0.58f), fontSize = 9.sp, letterSpacing = 0.6.sp,
        )
    }
}

/**
 * Picks the backdrop in priority order: depth-split layers, then the poster, then a fixed gradient
 * when no image is loaded.
 */
@Composable
private fun SceneBackdrop(poster: ImageBitmap?, foreground: ImageBitmap?, background: ImageBitmap?, hasDepth: Boolean, settings: LumaSettings, mode: ScreenMode, parallax: Offset) {
    Box(Modifier.fillMaxSize().background(Luma.ink)) {
        when {
            // Needs both bitmaps as well as the depth flag; if either bitmap is null, the poster
            // branch is used instead.
            hasDepth && foreground != null && background != null -> {
                val depth = settings.depthStrength
                // Background layer is enlarged more but moves less with tilt. Example:
                // depthStrength 1 gives scale 1.115 and a tilt factor of 0.40.
                Image(background, null, Modifier.fillMaxSize().graphicsLayer {
                    val scale = 1.07f + depth * 0.045f // 远景少量放大，避免镜头外留边。
                    scaleX = scale; scaleY = scale
                    translationX = parallax.x * (0.25f + depth * 0.15f)
                    translationY = parallax.y * (0.25f + depth * 0.15f)
                }, contentScale = ContentScale.Crop)
                // Foreground layer is barely enlarged but moves more. At depthStrength 1 the
                // factors are 1.25 horizontally and 1.10 vertically, so it moves against the
                // background and gives depth.
                Image(foreground, null, Modifier.fillMaxSize().graphicsLayer {
                    val scale = 1.006f + depth * 0.012f // 前景轻切，微移增强分层但不穿帮。
                    scaleX = scale; scaleY = scale
                    translationX = parallax.x * (0.85f + depth * 0.4f)
                    translationY = parallax.y * (0.70f + depth * 0.4f)
                }, contentScale = ContentScale.Crop)
            }
            // Poster gets a light scale and a small parallax share; with reduceMotion the parallax
            // is already zero, so only the lower scale matters.
            poster != null -> Image(poster, null, Modifier.fillMaxSize().graphicsLayer {
                val scale = if (settings.reduceMotion) 1.035f else 1.045f
                scaleX = scale; scaleY = scale; translationX = parallax.x * 0.15f; translationY = parallax.y * 0.10f
            }, contentScale = ContentScale.Crop)
            else -> Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFF0C1A22), Color(0xFF101619), Color(0xFF070B0F)))))
        }
        // Single soft wash; contrast is handled by StageScrims.
        Box(Modifier.fillMaxSize().drawBehind { drawRect(Brush.radialGradient(listOf(Color(0x184A8A82), Color.Transparent, Color(0x1C070B0F)), center = Offset(size.width * 0.72f, size.height * 0.28f), radius = 1600f)) })
    }
}

/** Legibility scrims: soft top and bottom, plus a lateral dim. */
@Composable
private fun StageScrims(mode: ScreenMode) {
    // Top-to-bottom soft scrim
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
        0f to Color.Black.copy(alpha = 0.08f),
        0.34f to Color.Transparent,
        0.72f to Color.Transparent,
        1f to Color.Black.copy(alpha = 0.34f),
    )))
    // Gentle left-to-right dim.
    Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
        0f to Color(0x38050A0E),
        0.38f to Color.Transparent,
        0.72f to Color.Transparent,
        1f to Color(0x2205090C),
    )))
}

/**
 * Delays, then fades in the shared WakeHint content; there is no exit animation because the caller
 * removes it when the mode changes.
 */
@Composable
private fun ScreensaverHint(modifier: Modifier = Modifier) {
    var visible by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition.
    LaunchedEffect(Unit) { delay(1200); visible = true }
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.padding(bottom = 44.dp),
        enter = fadeIn(tween(900)),
        content = WakeHint,
    )
}

@Composable
private fun BokehLayer(modifier: Modifier = Modifier, blur: Float) {
    // Infinite linear sweep of 0 to 2π every 22 s drives every orb; each orb adds its own phase,
    // so they do not move in step.
    val transition = rememberInfiniteTransition(label = "bokeh")
    val phase by transition.animateFloat(0f, (PI * 2).toFloat(), infiniteRepeatable(tween(22000, easing = LinearEasing)), label = "bokeh-phase")
    val orbs = remember { listOf(
        BokehOrb(.10f, .20f, 42f, .10f, .2f, Luma.amber),
        BokehOrb(.23f, .34f, 26f, .07f, 1.1f, Luma.mint),
        BokehOrb(.08f, .66f, 58f, .08f, 2.2f, Luma.ice),
        BokehOrb(.34f, .78f, 34f, .06f, 3.3f, Luma.amber),
        BokehOrb(.61f, .18f, 30f, .06f, 4.1f, Luma.white),
        BokehOrb(.83f, .26f, 45f, .09f, 5.0f, Luma.amber),
        BokehOrb(.92f, .52f, 23f, .05f, 2.7f, Luma.mint),
        BokehOrb(.72f, .73f, 38f, .06f, 1.7f, Luma.ice),
        BokehOrb(.48f, .88f, 30f, .05f, .8f, Luma.white),
        BokehOrb(.88f, .86f, 55f, .06f, 4.6f, Luma.amber),
    ) }
    Canvas(modifier) {
        // Drift is scaled by the shorter side, so on a 1000 × 2000 px canvas orbs move up to 12 px
        // horizontally and 8 px vertically.
        val short = min(size.width, size.height)
        orbs.forEach { orb ->
            val dx = sin(phase + orb.phase) * short * 0.012f
            val dy = cos(phase * 0.8f + orb.phase) * short * 0.008f
            // Orb x and y are fractions of the canvas, so layout follows any size or orientation.
            val center = Offset(orb.x * size.width + dx, orb.y * size.height + dy)
            // Orb radius is given in dp and grows with blur. Example: blur 0.5 makes it 1.2 times
            // the base size.
            val radius = orb.radius.dp.toPx() * (0.8f + blur * 0.8f)
            // Capped at 0.14 so strong blur cannot turn orbs into solid blobs. Example: alpha 0.10
            // at blur 0.5 gives 0.09.
            val alpha = (orb.alpha * (0.5f + blur * 0.8f)).coerceIn(0f, 0.14f)
            // Soft radial fill fading to transparent at the radius, plus a faint thin ring at 44
            // percent of the radius.
            drawCircle(Brush.radialGradient(listOf(orb.color.copy(alpha), orb.color.copy(alpha * 0.26f), Color.Transparent), center, radius), radius, center)
            drawCircle(orb.color.copy(alpha * 0.30f), radius * 0.44f, center, style = Stroke(1f))
        }
    }
}

/**
 * Returns a snapshot-backed battery reading; reading state.value here makes callers recompose when
 * the receiver updates the holder.
 */
@Composable
private fun rememberBatteryState(): BatteryState {
    val context = LocalContext.current
    // Seeded from the sticky broadcast so the first frame already shows a real percentage.
    val state = remember { mutableStateOf(readBattery(context)) }
    DisposableEffect(context) {
        val receiver = BatteryReceiver(state)
        // RECEIVER_NOT_EXPORTED limits delivery to system and app broadcasts; registration is
        // redone if the context changes.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        BatteryReceiverDisposal(this, context, receiver)
    }
    return state.value
}

/**
 * Registering a null receiver for a sticky action returns the last sticky battery intent without
 * keeping a registration.
 */
private fun readBattery(context: Context): BatteryState =
    parseBattery(context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))

/**
 * Turns a battery intent into a percentage and a charging flag; a null intent gives the default
 * BatteryState.
 */
internal fun parseBattery(intent: Intent?): BatteryState {
    if (intent == null) return BatteryState()
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100)
    // Missing extras default to 100/100, and coerceAtLeast(1) prevents division by zero from a
    // zero or negative scale.
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
    // Example: level 37 with scale 50 gives 74. A full battery counts as charging, so the chip
    // keeps its charging label on the charger.
    return BatteryState((level * 100f / scale).roundToInt().coerceIn(0, 100), status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
}

/**
 * Returns a pixel offset for the scene layers from accelerometer tilt, eased and clamped so the
 * layers stay within a small range.
 */
@Composable
private fun rememberParallax(settings: LumaSettings, mode: ScreenMode): Offset {
    val context = LocalContext.current
    val density = LocalDensity.current
    val target = remember { mutableStateOf(Offset.Zero) }
    val smooth = remember { mutableStateOf(Offset.Zero) }
    // Keyed on reduceMotion, so turning it on unregisters the listener through the returned
    // disposal object.
    DisposableEffect(settings.reduceMotion) {
        if (settings.reduceMotion) return@DisposableEffect ReducedMotionDisposal()
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Devices without a sensor manager or accelerometer get a no-op disposal, and the target
        // stays at zero.
        if (sensorManager == null || sensor == null) return@DisposableEffect NoSensorDisposal()
        val listener = TiltListener(target)
        // SENSOR_DELAY_GAME gives frequent readings; the listener only receives the target state
        // holder.
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        TiltListenerDisposal(sensorManager, listener)
    }
    // Ease the smoothed tilt toward each new sensor reading.
    LaunchedEffect(target.value) {
        // Each distinct reading restarts this effect, which moves 12 percent of the remaining gap.
        // Example: from 0 toward 1 it lands at 0.12. Identical consecutive readings do not restart
        // it, so easing advances only when the reading changes.
        smooth.value = Offset(smooth.value.x + (target.value.x - smooth.value.x) * 0.12f, smooth.value.y + (target.value.y - smooth.value.y) * 0.12f)
    }
    // Listening continues in AOD and with depth off; only the returned offset is zeroed there.
    return if (mode == ScreenMode.AOD || settings.reduceMotion || !settings.depthEnabled) Offset.Zero else with(density) {
        val maxShift = 16.dp.toPx() // 收窄视差，保证边缘被充分覆盖，杜绝出框。
        // X is clamped to ±16 dp and y to ±8.8 dp. Example: smooth.x 0.5 gives 6.8 dp.
        Offset((smooth.value.x * maxShift * 0.85f).coerceIn(-maxShift, maxShift), (smooth.value.y * maxShift * 0.55f).coerceIn(-maxShift * 0.55f, maxShift * 0.55f))
    }
}
