/*
 * Animates rain and a layer of water beads on Compose canvases. RainLayer decides from the
 * settings and the screen mode whether rain shows. It then runs a frame loop that steps a
 * remembered RainSimulation at a capped rate and bumps a frame counter, which the canvas reads so
 * that every step redraws mist and rain. DropletOverlay builds a fixed set of beads from a seed
 * and works out their positions in the draw pass from a counter of about 30 ticks per second.
 */
package com.tellanex.ambient.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.ScreenMode
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.isActive

internal const val MAX_DROPS = 360
internal const val MAX_SPLASHES = 40

@Composable
fun RainLayer(
    settings: LumaSettings,
    mode: ScreenMode,
    modifier: Modifier = Modifier,
    seed: Int = 11,
) {
    // The master rain switch must be on, and then each mode adds its own flag, except ACTIVE,
    // which always shows rain.
    val enabled = settings.rainEnabled && when (mode) {
        ScreenMode.ACTIVE -> true
        ScreenMode.SCREENSAVER -> settings.screensaverShowRain
        ScreenMode.AOD -> settings.aodShowRain
    }
    // The simulation survives recomposition and is rebuilt only when the seed changes.
    val simulation = remember(seed) { RainSimulation(seed) }
    var stageSize by remember { mutableStateOf(IntSize.Zero) }
    var frame by remember { mutableIntStateOf(0) }
    var lastNanos by remember { mutableStateOf(0L) }

    LaunchedEffect(
        enabled,
        mode,
        settings.rainIntensity,
        settings.rainWind,
        settings.frameRate,
        settings.rainLightning,
    ) {
        // Restarting with enabled false returns at once, which ends the previous loop and stops
        // stepping.
        if (!enabled) return@LaunchedEffect
        // AOD always runs at about 30 fps (33,333,333 ns per step); other modes run at about 60
        // fps when frameRate is at least 60, and at 30 fps otherwise.
        val frameInterval = when {
            mode == ScreenMode.AOD -> 33_333_333L
            settings.frameRate >= 60 -> 16_666_667L
            else -> 33_333_333L
        }
        while (isActive) {
            // The first callback only stores the time, so elapsed starts at zero instead of the
            // raw clock value.
            withFrameNanos { now ->
                if (lastNanos == 0L) lastNanos = now
                val elapsed = now - lastNanos
                // Callbacks that come sooner are skipped; on a 120 Hz display with the 60 fps
                // interval, about every second callback advances the simulation.
                if (elapsed >= frameInterval) {
                    val dt = (elapsed / 1e9).toFloat()
                    // stageSize stays IntSize.Zero until the first onSizeChanged.
                    simulation.ensureSize(width = stageSize.width, height = stageSize.height)
                    // A 250 ms stall advances the rain by only 0.06 s, and dt never drops below 1
                    // ms.
                    simulation.update(dt = dt.coerceIn(0.001f, 0.06f), settings = settings)
                    frame += 1
                    lastNanos = now
                }
            }
        }
    }

    if (!enabled) return

    val repaint = frame
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged {
                stageSize = it
            },
    ) {
        // Reading the tick makes every simulation step redraw the canvas.
        repaint
        // The draw pass also passes the canvas size, truncated to whole pixels.
        simulation.ensureSize(size.width.toInt(), size.height.toInt())
        simulation.drawMist(this)
        simulation.drawRain(this)
    }
}

@Composable
fun DropletOverlay(
    settings: LumaSettings,
    mode: ScreenMode,
    modifier: Modifier = Modifier,
    seed: Int = 23,
) {
    // Beads need both the rain and bead switches, and they never appear in AOD.
    if (!settings.rainBeads || !settings.rainEnabled) return
    if (mode == ScreenMode.AOD) return

    // There are 22 beads: x and y are fractions of the canvas, radius runs from 1.5 to 6.7, and
    // about 30% carry a trail.
    val beads = remember(seed) {
        val random = Random(seed)
        List(22) {
            Bead(
                x = random.nextFloat(),
                y = random.nextFloat(),
                radius = 1.5f + random.nextFloat() * 5.2f,
                speed = random.nextFloat() * 2.2f,
                phase = random.nextFloat() * 6.28f,
                trail = random.nextFloat() > 0.7f,
            )
        }
    }
    var frame by remember { mutableIntStateOf(0) }
    var lastNanos by remember { mutableStateOf(0L) }

    LaunchedEffect(settings.reduceMotion) {
        // Reduce motion holds the beads still.
        if (settings.reduceMotion) return@LaunchedEffect
        while (isActive) {
            withFrameNanos { now ->
                if (lastNanos == 0L) lastNanos = now
                // A 33 ms gate gives roughly 30 ticks a second, so repaint / 30 approximates
                // seconds.
                if (now - lastNanos >= 33_000_000L) {
                    frame += 1
                    lastNanos = now
                }
            }
        }
    }

    val repaint = frame
    Canvas(modifier = modifier.fillMaxSize()) {
        val dpr = density
        val t = repaint / 30f
        beads.forEach { bead ->
            val travel = 18f
            val motion = bead.speed * t + bead.phase
            // Motion is folded into an 18-unit cycle that shifts the bead down by up to 0.1 of the
            // height; with y = 0.5 and motion = 9, phase = 0.55.
            val phase = bead.y + (motion % travel) / travel * 0.1f
            // The sine sway moves a bead by at most 0.5% of the width.
            val cx = bead.x * size.width + sin(motion * 0.8f) * size.width * 0.005f
            // Wrapping at 1.07 lets a bead sit just below the edge; phase 1.08 wraps to 0.01, near
            // the top.
            val cy = (phase % 1.07f) * size.height
            val rr = bead.radius * dpr

            // The trail streaks above the bead, from 3.4 to 0.6 radii over its centre.
            if (bead.trail) {
                drawLine(
                    color = Color(0xFFBFD9DC).copy(alpha = 0.055f),
                    start = Offset(cx, cy - rr * 3.4f),
                    end = Offset(cx, cy - rr * 0.6f),
                    strokeWidth = rr * 0.55f,
                    cap = StrokeCap.Round,
                )
            }

            // The gradient centre sits up and left of the bead, so light falls from that side.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.17f),
                        Color(0xFFCFE5E6).copy(alpha = 0.075f),
                        Color.Black.copy(alpha = 0.10f),
                    ),
                    center = Offset(cx - rr * 0.25f, cy - rr * 0.30f),
                    radius = rr * 1.8f,
                ),
                radius = rr,
                center = Offset(cx, cy),
            )
            drawCircle(
                color = Color.White.copy(alpha = 0.30f),
                radius = rr * 0.17f,
                center = Offset(cx - rr * 0.24f, cy - rr * 0.32f),
            )
            drawCircle(
                color = Color.Black.copy(alpha = 0.08f),
                radius = rr * 0.92f,
                center = Offset(cx, cy),
                style = Stroke(width = dpr * 0.7f),
            )
        }

        // The grain is reseeded with seed + 5 on every draw, so the 34 specks keep the same places
        // from frame to frame.
        val grain = Random(seed + 5)
        repeat(34) {
            val sx = grain.nextFloat() * size.width
            val sy = grain.nextFloat() * size.height
            val sr = (0.4f + grain.nextFloat() * 0.8f) * dpr
            drawCircle(
                color = Color.White.copy(alpha = 0.055f),
                radius = sr,
                center = Offset(sx, sy),
            )
        }
    }
}
