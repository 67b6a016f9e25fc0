/*
 * Draws a fixed set of single-colour line icons onto a Compose Canvas, chosen by a Glyph value.
 * GlyphIcon takes the shorter side of the canvas as its unit. From that unit and the scale factor
 * it derives the stroke widths. A local helper maps fractional coordinates inside a padded square
 * to pixels, and each enum case then issues its own draw calls in that space. Nothing is kept
 * between draw passes: sizes, strokes and paths are rebuilt each time the Canvas draws.
 */
package com.tellanex.ambient.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each value is drawn by its own branch of the when in GlyphIcon, so a new value needs a matching
 * branch there.
 */
enum class Glyph {
    IMAGE, CLOCK, RAIN, DEPTH, SCREEN, INFO, CLOSE, ADD, CHECK, TRASH, PLAY, CHEVRON_RIGHT,
    SLIDERS, SUN, EYE, SHIELD, REFRESH, HOME, UPLOAD, ARROW_LEFT, MORE, MOON, WAKE, BOLT,
    LOCK, DOWNLOAD
}

/** Monoline canvas glyphs. */
@Composable
fun GlyphIcon(
    glyph: Glyph,
    modifier: Modifier = Modifier,
    color: Color = Luma.white,
    scale: Float = 1f,
) {
    // The lambda runs in a DrawScope, so size and center are the canvas's own pixel size and
    // midpoint on each draw.
    Canvas(modifier) {
        // Using the shorter side keeps every glyph inside a non-square canvas; a 48×32 canvas
        // gives s = 32.
        val s = minOf(size.width, size.height)
        // Scale changes only line thickness, not geometry: s = 48 at scale 1 gives 48 × 0.068 ≈
        // 3.26 px.
        val stroke = Stroke(width = s * 0.068f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Thin lines are 80% of the main stroke and set no join; only DEPTH uses this style.
        val thin = Stroke(width = stroke.width * 0.8f, cap = StrokeCap.Round)
        // Glyphs are laid out in a square inset by 20% of the shorter side.
        val pad = s * 0.2f
        // With s = 100 the pad is 20 and inner is 60, so the padded square spans 20..80.
        val inner = s - pad * 2
        // Maps a fraction of the padded square to pixels, e.g. p(0.5, 0.5) with s = 100 gives (50,
        // 50); the branches that write pad + inner * f by hand use the same mapping.
        fun p(x: Float, y: Float) = Offset(x * inner + pad, pad + y * inner)
        when (glyph) {
            Glyph.IMAGE -> {
                // The frame starts at 0.1 and is 0.8 tall, so it ends at 0.9 and sits vertically
                // centred in the padded square.
                drawRoundRect(
                    color = color,
                    topLeft = p(0f, 0.1f),
                    size = Size(inner, inner * 0.8f),
                    cornerRadius = CornerRadius(s * 0.08f),
                    style = stroke,
                )
                // With no style the dot is filled.
                drawCircle(color, s * 0.045f, p(0.27f, 0.33f))
                // An open polyline of two peaks; the round join set on stroke rounds each bend.
                val path = Path().apply {
                    moveTo(pad + inner * 0.06f, pad + inner * 0.72f)
                    lineTo(pad + inner * 0.36f, pad + inner * 0.40f)
                    lineTo(pad + inner * 0.55f, pad + inner * 0.61f)
                    lineTo(pad + inner * 0.70f, pad + inner * 0.47f)
                    lineTo(pad + inner * 0.94f, pad + inner * 0.74f)
                }
                drawPath(path, color, style = stroke)
            }
            Glyph.CLOCK -> {
                // The ring is placed from center rather than p. Its radius of 0.33s is larger than
                // the padded square's half-width of 0.3s, so the stroke reaches into the padding.
                drawCircle(color, s * 0.33f, center, style = stroke)
                // Long hand pointing straight up by 0.17s.
                drawLine(color, center, Offset(center.x, center.y - s * 0.17f), stroke.width, StrokeCap.Round)
                drawLine(color, center, Offset(center.x + s * 0.13f, center.y + s * 0.07f), stroke.width, StrokeCap.Round)
                // A filled hub, 0.75 of the stroke width in radius, covers the point where the two
                // hands meet.
                drawCircle(color, stroke.width * 0.75f, center)
            }
            Glyph.RAIN -> {
                // Three cubic curves trace the cloud's bumps from left to right, and the final
                // lineTo runs back along the flat bottom.
                val cloud = Path().apply {
                    moveTo(pad + inner * 0.20f, pad + inner * 0.50f)
                    cubicTo(
                        pad + inner * 0.04f, pad + inner * 0.50f,
                        pad + inner * 0.02f, pad + inner * 0.24f,
                        pad + inner * 0.22f, pad + inner * 0.20f,
                    )
                    cubicTo(
                        pad + inner * 0.28f, pad + inner * 0.03f,
                        pad + inner * 0.59f, pad + inner * 0.03f,
                        pad + inner * 0.66f, pad + inner * 0.22f,
                    )
                    cubicTo(
                        pad + inner * 0.90f, pad + inner * 0.18f,
                        pad + inner * 0.98f, pad + inner * 0.50f,
                        pad + inner * 0.78f, pad + inner * 0.54f,
                    )
                    lineTo(pad + inner * 0.22f, pad + inner * 0.54f)
                }
                drawPath(cloud, color, style = stroke)
                // Each pair is (x, startY); a drop slants 0.07 left over 0.14 down, so the first
                // runs from (0.30, 0.72) to (0.23, 0.86).
                listOf(0.3f to 0.72f, 0.52f to 0.80f, 0.74f to 0.70f).forEach { (x, startY) ->
                    drawLine(color, p(x, startY), p(x - 0.07f, startY + 0.14f), stroke.width, StrokeCap.Round)
                }
            }
            // Three equal rectangles are stepped by 0.16 on both axes. The last one reaches 0.34 +
            // 0.64 = 0.98 across and 0.42 + 0.58 = 1.0 down, which is the edge of the padded
            // square.
            Glyph.DEPTH -> {
                drawRoundRect(color, p(0.18f, 0.26f), Size(inner * 0.64f, inner * 0.58f), CornerRadius(s * 0.06f), style = stroke)
                // The faded layers are drawn after the solid one, so where they cross it they
                // paint over it.
                drawRoundRect(color.copy(alpha = 0.55f), p(0.02f, 0.10f), Size(inner * 0.64f, inner * 0.58f), CornerRadius(s * 0.06f), style = thin)
                drawRoundRect(color.copy(alpha = 0.28f), p(0.34f, 0.42f), Size(inner * 0.64f, inner * 0.58f), CornerRadius(s * 0.06f), style = thin)
            }
            Glyph.SCREEN -> {
                // The screen spans 0.08 to 0.76 vertically; the stand below starts at its bottom
                // edge.
                drawRoundRect(color, p(0.02f, 0.08f), Size(inner * 0.96f, inner * 0.68f), CornerRadius(s * 0.055f), style = stroke)
                drawLine(color, p(0.34f, 0.92f), p(0.66f, 0.92f), stroke.width, StrokeCap.Round)
                drawLine(color, p(0.50f, 0.76f), p(0.50f, 0.92f), stroke.width, StrokeCap.Round)
            }
            Glyph.INFO -> {
                drawCircle(color, s * 0.33f, center, style = stroke)
                // The dot sits 0.12s above center, and the stem starts at 0.02s above center, so a
                // gap separates them.
                drawCircle(color, stroke.width * 0.8f, Offset(center.x, center.y - s * 0.12f))
                drawLine(color, Offset(center.x, center.y - s * 0.02f), Offset(center.x, center.y + s * 0.16f), stroke.width, StrokeCap.Round)
            }
            Glyph.CLOSE -> {
                drawLine(color, p(0.18f, 0.18f), p(0.82f, 0.82f), stroke.width, StrokeCap.Round)
                drawLine(color, p(0.82f, 0.18f), p(0.18f, 0.82f), stroke.width, StrokeCap.Round)
            }
            Glyph.ADD -> {
                drawLine(color, p(0.5f, 0.14f), p(0.5f, 0.86f), stroke.width, StrokeCap.Round)
                drawLine(color, p(0.14f, 0.5f), p(0.86f, 0.5f), stroke.width, StrokeCap.Round)
            }
            Glyph.CHECK -> {
                // An open two-segment tick; only the round join shapes its corner.
                val path = Path().apply {
                    moveTo(pad + inner * 0.12f, pad + inner * 0.54f)
                    lineTo(pad + inner * 0.40f, pad + inner * 0.81f)
                    lineTo(pad + inner * 0.88f, pad + inner * 0.20f)
                }
                drawPath(path, color, style = stroke)
            }
            Glyph.TRASH -> {
                // The lid line covers the open top of the body path drawn next.
                drawLine(color, p(0.14f, 0.25f), p(0.86f, 0.25f), stroke.width, StrokeCap.Round)
                val path = Path().apply {
                    moveTo(pad + inner * 0.26f, pad + inner * 0.25f)
                    lineTo(pad + inner * 0.31f, pad + inner * 0.92f)
                    lineTo(pad + inner * 0.69f, pad + inner * 0.92f)
                    lineTo(pad + inner * 0.74f, pad + inner * 0.25f)
                }
                drawPath(path, color, style = stroke)
                drawLine(color, p(0.36f, 0.12f), p(0.64f, 0.12f), stroke.width, StrokeCap.Round)
                // The two inner ribs use 80% of the stroke width.
                drawLine(color, p(0.42f, 0.40f), p(0.42f, 0.76f), stroke.width * 0.8f, StrokeCap.Round)
                drawLine(color, p(0.58f, 0.40f), p(0.58f, 0.76f), stroke.width * 0.8f, StrokeCap.Round)
            }
            Glyph.PLAY -> {
                // A closed triangle drawn without a style, so it is filled.
                val path = Path().apply {
                    moveTo(pad + inner * 0.28f, pad + inner * 0.12f)
                    lineTo(pad + inner * 0.86f, pad + inner * 0.50f)
                    lineTo(pad + inner * 0.28f, pad + inner * 0.88f)
                    close()
                }
                drawPath(path, color)
            }
            Glyph.CHEVRON_RIGHT -> {
                val path = Path().apply {
                    moveTo(pad + inner * 0.34f, pad + inner * 0.15f)
                    lineTo(pad + inner * 0.70f, pad + inner * 0.50f)
                    lineTo(pad + inner * 0.34f, pad + inner * 0.85f)
                }
                drawPath(path, color, style = stroke)
            }
            Glyph.SLIDERS -> {
                // Each pair is (y, knob x). Each knob is first filled with Luma.ink over the
                // track, then outlined in color; reversing the two circle calls would cover the
                // outline.
                listOf(0.24f to 0.32f, 0.50f to 0.66f, 0.76f to 0.42f).forEach { (y, knob) ->
                    drawLine(color, p(0.10f, y), p(0.90f, y), stroke.width * 0.9f, StrokeCap.Round)
                    drawCircle(Luma.ink, s * 0.06f, p(knob, y))
                    drawCircle(color, s * 0.06f, p(knob, y), style = Stroke(width = stroke.width * 0.9f))
                }
            }
            Glyph.SUN -> {
                drawCircle(color, s * 0.14f, center, style = stroke)
                // Rays step by π/4 radians, and y grows downward, so index 2 (π/2) gives sin = 1
                // and a ray pointing straight down.
                repeat(8) { index ->
                    val angle = index * Math.PI / 4.0
                    // Each ray runs from 0.24s to 0.33s from center, leaving a gap outside the
                    // core ring of radius 0.14s.
                    drawLine(
                        color,
                        Offset(center.x + cos(angle).toFloat() * s * 0.24f, center.y + sin(angle).toFloat() * s * 0.24f),
                        Offset(center.x + cos(angle).toFloat() * s * 0.33f, center.y + sin(angle).toFloat() * s * 0.33f),
                        stroke.width * 0.9f, StrokeCap.Round,
                    )
                }
            }
            Glyph.EYE -> {
                // The upper and lower curves mirror each other about y = 0.5 and meet at the two
                // corners.
                val eye = Path().apply {
                    moveTo(pad + inner * 0.02f, pad + inner * 0.50f)
                    cubicTo(
                        pad + inner * 0.24f, pad + inner * 0.10f,
                        pad + inner * 0.76f, pad + inner * 0.10f,
                        pad + inner * 0.98f, pad + inner * 0.50f,
                    )
                    cubicTo(
                        pad + inner * 0.76f, pad + inner * 0.90f,
                        pad + inner * 0.24f, pad + inner * 0.90f,
                        pad + inner * 0.02f, pad + inner * 0.50f,
                    )
                    close()
                }
                drawPath(eye, color, style = stroke)
                // The pupil is a filled circle at the canvas center.
                drawCircle(color, s * 0.09f, center)
            }
            Glyph.SHIELD -> {
                // The outline is symmetric about x = 0.5: each right-side point x pairs with 1 − x
                // on the left, for example 0.88 and 0.12. Both cubics end at the point at 0.96.
                val shield = Path().apply {
                    moveTo(pad + inner * 0.50f, pad + inner * 0.05f)
                    lineTo(pad + inner * 0.88f, pad + inner * 0.22f)
                    lineTo(pad + inner * 0.82f, pad + inner * 0.66f)
                    cubicTo(
                        pad + inner * 0.74f, pad + inner * 0.82f,
                        pad + inner * 0.58f, pad + inner * 0.92f,
                        pad + inner * 0.50f, pad + inner * 0.96f,
                    )
                    cubicTo(
                        pad + inner * 0.42f, pad + inner * 0.92f,
                        pad + inner * 0.26f, pad + inner * 0.82f,
                        pad + inner * 0.18f, pad + inner * 0.66f,
                    )
                    lineTo(pad + inner * 0.12f, pad + inner * 0.22f)
                    close()
                }
                drawPath(shield, color, style = stroke)
            }
            Glyph.REFRESH -> {
                // Angles are in degrees, starting at three o'clock and turning clockwise. The arc
                // runs from −45° to −45 + 285 = 240°, so the gap sits at the upper right.
                drawArc(
                    color = color,
                    startAngle = -45f,
                    sweepAngle = 285f,
                    useCenter = false,
                    topLeft = Offset(center.x - s * 0.28f, center.y - s * 0.28f),
                    size = Size(s * 0.56f, s * 0.56f),
                    style = stroke,
                )
                // An open two-segment arrowhead near the start of the arc.
                val tip = Path().apply {
                    moveTo(pad + inner * 0.77f, pad + inner * 0.12f)
                    lineTo(pad + inner * 0.85f, pad + inner * 0.34f)
                    lineTo(pad + inner * 0.64f, pad + inner * 0.32f)
                }
                drawPath(tip, color, style = stroke)
            }
            Glyph.HOME -> {
                val house = Path().apply {
                    moveTo(pad + inner * 0.08f, pad + inner * 0.48f)
                    lineTo(pad + inner * 0.50f, pad + inner * 0.10f)
                    lineTo(pad + inner * 0.92f, pad + inner * 0.48f)
                }
                // A translucent color makes the roof look denser than the walls, because the roof
                // pixels are composited twice.
                drawPath(house, color, style = stroke)
                // The body is appended to the same path, so the roof is stroked again with it.
                house.apply {
                    // moveTo begins a separate subpath, so the walls are not joined to the roof.
                    moveTo(pad + inner * 0.20f, pad + inner * 0.42f)
                    lineTo(pad + inner * 0.20f, pad + inner * 0.90f)
                    lineTo(pad + inner * 0.80f, pad + inner * 0.90f)
                    lineTo(pad + inner * 0.80f, pad + inner * 0.42f)
                }
                drawPath(house, color, style = stroke)
            }
            Glyph.UPLOAD -> {
                // The shaft stops at 0.66, the height where the tray's sides begin.
                drawLine(color, p(0.5f, 0.08f), p(0.5f, 0.66f), stroke.width, StrokeCap.Round)
                // Both arms meet the shaft at its top end, 0.08.
                drawLine(color, p(0.22f, 0.35f), p(0.5f, 0.08f), stroke.width, StrokeCap.Round)
                drawLine(color, p(0.78f, 0.35f), p(0.5f, 0.08f), stroke.width, StrokeCap.Round)
                val tray = Path().apply {
                    moveTo(pad + inner * 0.10f, pad + inner * 0.66f)
                    lineTo(pad + inner * 0.10f, pad + inner * 0.92f)
                    lineTo(pad + inner * 0.90f, pad + inner * 0.92f)
                    lineTo(pad + inner * 0.90f, pad + inner * 0.66f)
                }
                drawPath(tray, color, style = stroke)
            }
            Glyph.ARROW_LEFT -> {
                drawLine(color, p(0.1f, 0.5f), p(0.9f, 0.5f), stroke.width, StrokeCap.Round)
                // Both arms meet at the left end of the shaft, (0.1, 0.5).
                drawLine(color, p(0.42f, 0.16f), p(0.1f, 0.5f), stroke.width, StrokeCap.Round)
                drawLine(color, p(0.42f, 0.84f), p(0.1f, 0.5f), stroke.width, StrokeCap.Round)
            }
            Glyph.MORE -> {
                // Three filled dots are spaced evenly across the middle line.
                listOf(0.18f, 0.5f, 0.82f).forEach {
                    drawCircle(color, s * 0.045f, p(it, 0.5f))
                }
            }
            Glyph.MOON -> {
                // Both curves share their endpoints (0.62, 0.06) and (0.56, 0.94). The outer curve
                // bulges further left than the inner one, which leaves a crescent between them.
                val moon = Path().apply {
                    moveTo(pad + inner * 0.62f, pad + inner * 0.06f)
                    cubicTo(
                        pad + inner * 0.18f, pad + inner * 0.18f,
                        pad + inner * 0.10f, pad + inner * 0.76f,
                        pad + inner * 0.56f, pad + inner * 0.94f,
                    )
                    cubicTo(
                        pad + inner * 0.30f, pad + inner * 0.62f,
                        pad + inner * 0.34f, pad + inner * 0.30f,
                        pad + inner * 0.62f, pad + inner * 0.06f,
                    )
                }
                drawPath(moon, color, style = stroke)
            }
            Glyph.WAKE -> {
                // The ring of radius 0.31s sits at center, and a filled dot is offset 0.16s right
                // and 0.12s up from it.
                drawCircle(color, s * 0.31f, center, style = stroke)
                drawCircle(color, s * 0.08f, Offset(center.x + s * 0.16f, center.y - s * 0.12f))
                // Two short lines at the upper right use 80% of the stroke width.
                drawLine(color, p(0.88f, 0.06f), p(0.76f, 0.18f), stroke.width * 0.8f, StrokeCap.Round)
                drawLine(color, p(0.92f, 0.34f), p(0.76f, 0.34f), stroke.width * 0.8f, StrokeCap.Round)
            }
            Glyph.BOLT -> {
                // A closed six-point polygon drawn without a style, so the bolt is filled.
                val bolt = Path().apply {
                    moveTo(pad + inner * 0.58f, pad + inner * 0.04f)
                    lineTo(pad + inner * 0.20f, pad + inner * 0.56f)
                    lineTo(pad + inner * 0.48f, pad + inner * 0.56f)
                    lineTo(pad + inner * 0.38f, pad + inner * 0.96f)
                    lineTo(pad + inner * 0.82f, pad + inner * 0.40f)
                    lineTo(pad + inner * 0.54f, pad + inner * 0.40f)
                    close()
                }
                drawPath(bolt, color)
            }
            Glyph.LOCK -> {
                // The lock body spans 0.42 to 0.92, and the shackle's legs start at its top edge.
                drawRoundRect(color, p(0.18f, 0.42f), Size(inner * 0.64f, inner * 0.50f), CornerRadius(s * 0.07f), style = stroke)
                val shackle = Path().apply {
                    moveTo(pad + inner * 0.32f, pad + inner * 0.42f)
                    lineTo(pad + inner * 0.32f, pad + inner * 0.26f)
                    // The control points sit at −0.03, above the padded square. Yet the curve
                    // itself peaks at 0.125·0.26 + 0.75·(−0.03) + 0.125·0.26 ≈ 0.04, which is
                    // inside the square.
                    cubicTo(
                        pad + inner * 0.32f, pad + inner * -0.03f,
                        pad + inner * 0.68f, pad + inner * -0.03f,
                        pad + inner * 0.68f, pad + inner * 0.26f,
                    )
                    lineTo(pad + inner * 0.68f, pad + inner * 0.42f)
                }
                drawPath(shackle, color, style = stroke)
            }
            Glyph.DOWNLOAD -> {
                drawLine(color, p(0.5f, 0.08f), p(0.5f, 0.66f), stroke.width, StrokeCap.Round)
                // The arms meet at 0.68, just below the shaft's end at 0.66, so the round caps
                // cover the joint.
                drawLine(color, p(0.22f, 0.40f), p(0.5f, 0.68f), stroke.width, StrokeCap.Round)
                drawLine(color, p(0.78f, 0.40f), p(0.5f, 0.68f), stroke.width, StrokeCap.Round)
                val tray = Path().apply {
                    // The tray starts at 0.72, lower than UPLOAD's 0.66, which leaves room under
                    // the arrowhead.
                    moveTo(pad + inner * 0.10f, pad + inner * 0.72f)
                    lineTo(pad + inner * 0.10f, pad + inner * 0.92f)
                    lineTo(pad + inner * 0.90f, pad + inner * 0.92f)
                    lineTo(pad + inner * 0.90f, pad + inner * 0.72f)
                }
                drawPath(tray, color, style = stroke)
            }
        }
    }
}
