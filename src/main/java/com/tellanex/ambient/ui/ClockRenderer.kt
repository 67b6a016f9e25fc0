/*
 * Draws the clock screens on a Compose Canvas using Android native text paints for glyphs and
 * Compose draw calls for shapes. ClockLayer formats the hour, minute and second strings once, then
 * picks one of four face painters by the selected face; AodClock is a separate, sparser painter.
 * All painters share one NativeClockPaints bundle, set its textSize and color just before each
 * measure or draw, and leave them changed, so each painter must set what it uses first. Shared
 * helpers draw the battery icon, the flip cards, the analog hands, the tone palette and the liquid
 * panel outline.
 */
package com.tellanex.ambient.ui

import android.graphics.BlurMaskFilter
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.tellanex.ambient.data.ClockFace
import com.tellanex.ambient.data.GlassTone
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.ScreenMode
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Renders the selected clock face for one instant; recomposes whenever any argument changes, and
 * the whole face is redrawn from scratch each time the Canvas draws.
 */
@Composable
fun ClockLayer(
    settings: LumaSettings,
    mode: ScreenMode,
    now: ZonedDateTime,
    battery: BatteryState,
    backdrop: ImageBitmap?,
    modifier: Modifier = Modifier,
) {
    // remember keeps the typefaces and paints across recompositions, so they are created once per
    // composition; the draw functions below mutate these paints in place.
    val paints = remember {
        NativeClockPaints(
            Typeface.create("sans-serif-thin", Typeface.NORMAL),
            Typeface.create("sans-serif-light", Typeface.NORMAL),
            Typeface.create("sans-serif", Typeface.NORMAL),
            Typeface.create("sans-serif-medium", Typeface.NORMAL),
        )
    }
    // In 12-hour mode 0:05 gives "12" and 13:40 gives "1", unpadded; 24-hour mode pads, so 7:03
    // gives "07".
    Canvas(modifier.fillMaxSize()) {
        // 12-hour mode shows 12 instead of 0.
        val hour = if (settings.use24Hour) now.hour else (now.hour % 12).let { if (it == 0) 12 else it }
        // Minutes and seconds are always two characters, so "$hour:$minute" is four or five
        // characters long.
        val hourText = if (settings.use24Hour) hour.toString().padStart(2, '0') else hour.toString()
        val minuteText = now.minute.toString().padStart(2, '0')
        val secondText = now.second.toString().padStart(2, '0')
        // The analog face works from now directly and ignores the formatted strings.
        when (settings.clockFace) {
            ClockFace.LIQUID -> drawLiquidClock(settings, mode, now, battery, backdrop, hourText, minuteText, secondText, paints)
            ClockFace.MINIMAL -> drawMinimalClock(settings, now, battery, hourText, minuteText, secondText, paints, mode)
            ClockFace.FLIP -> drawFlipClock(settings, now, battery, hourText, minuteText, secondText, paints)
            ClockFace.ANALOG -> drawAnalogClock(settings, now, battery, backdrop, paints)
        }
    }
}

/**
 * Always-on variant: a centered time, a small caption, an optional date and battery percentage,
 * and an amber dot, with no panel or backdrop.
 */
@Composable
fun AodClock(
    settings: LumaSettings,
    now: ZonedDateTime,
    battery: BatteryState,
    modifier: Modifier = Modifier,
) {
    // Built from only two typefaces, passed in pairs, so this bundle differs from the one
    // ClockLayer remembers.
    val p = remember {
        val thin = Typeface.create("sans-serif-thin", Typeface.NORMAL)
        val regular = Typeface.create("sans-serif", Typeface.NORMAL)
        NativeClockPaints(thin, thin, regular, regular)
    }
    Canvas(modifier.fillMaxSize()) {
        // Text size is a fraction of the shorter side, slightly larger in landscape; for a
        // 1080×2340 portrait screen it is 1080 × 0.235 ≈ 253.8.
        val portrait = size.height > size.width
        val minSide = minOf(size.width, size.height)
        val textSize = minSide * if (portrait) 0.235f else 0.255f
        val x = size.width / 2f
        val y = size.height * 0.46f
        // Uses the formatters instead of ClockLayer's strings, so 12-hour time such as 1:05 shows
        // no leading zero while 24-hour shows "01:05".
        val timeText = if (settings.use24Hour) now.format(timeFormatter) else now.format(time12Formatter)
        p.time.textSize = textSize
        p.time.color = AndroidColor.argb(238, 242, 246, 245)
        val timeWidth = p.time.measureText(timeText)
        // Baseline that centers the time text vertically on y.
        val baseline = y - (p.time.fontMetrics.ascent + p.time.fontMetrics.descent) / 2f
        drawContext.canvas.nativeCanvas.drawText(
            timeText,
            x - timeWidth / 2f,
            baseline,
            p.time,
        )
        // Every following line reuses p.time, resizing and recoloring it; each one is placed a
        // fixed multiple of textSize below the time baseline, so the stack scales together.
        p.time.textSize = textSize * 0.10f
        p.time.color = AndroidColor.argb(150, 231, 195, 138)
        val seal = "拾光"
        drawContext.canvas.nativeCanvas.drawText(seal, x - p.time.measureText(seal) / 2f, baseline + textSize * 0.42f, p.time)
        p.time.textSize = textSize * 0.085f
        p.time.color = AndroidColor.argb(140, 220, 230, 228)
        if (settings.showDate) {
            // weekdays is indexed with dayOfWeek.value - 1, where java.time numbers Monday 1
            // through Sunday 7.
            val text = "${now.monthValue}月${now.dayOfMonth}日  ${weekdays[now.dayOfWeek.value - 1]}"
            drawContext.canvas.nativeCanvas.drawText(text, x - p.time.measureText(text) / 2f, baseline + textSize * 0.64f, p.time)
        }
        if (settings.showBattery) {
            p.time.textSize = textSize * 0.075f
            p.time.color = AndroidColor.argb(110, 220, 230, 228)
            val text = "${battery.percent}%"
            drawContext.canvas.nativeCanvas.drawText(text, x - p.time.measureText(text) / 2f, baseline + textSize * 0.82f, p.time)
        }
        // The dot radius never drops below 2 px, so it stays visible on small screens.
        drawCircle(Luma.amber.copy(alpha = 0.9f), radius = maxOf(textSize * 0.035f, 2f), center = Offset(x, y + minSide * 0.17f))
    }
}

private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val time12Formatter = DateTimeFormatter.ofPattern("h:mm")
/**
 * Seven weekday names, Monday first, matching DayOfWeek.value - 1.
 */
private val weekdays = arrayOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")

/**
 * Frosted panel face: sizes the panel from measured text, clips a crop of the backdrop into a
 * wobbling outline, layers tint, highlight, glint and rim inside it, strokes the edge, then draws
 * all text on top.
 */
private fun DrawScope.drawLiquidClock(
    settings: LumaSettings,
    mode: ScreenMode,
    now: ZonedDateTime,
    battery: BatteryState,
    backdrop: ImageBitmap?,
    hour: String,
    minute: String,
    second: String,
    p: NativeClockPaints,
) {
    val w = size.width
    val h = size.height
    val portrait = h > w
    // In portrait the 0.18 × width cap always wins over 0.245 × width; for a 2000×1200 landscape
    // screen it is min(270, 360) = 270.
    val clockSize = (minOf(w, h) * if (portrait) 0.245f else 0.225f).coerceAtMost(w * 0.18f)
    val pad = clockSize * 0.27f
    p.time.textSize = clockSize
    val timeWidth = p.time.measureText("$hour:$minute")
    p.small.textSize = clockSize * 0.22f
    p.small.color = AndroidColor.argb(210, 214, 235, 230)
    // p.small.textSize must be set before this measure, and the blurred shadow below reuses that
    // same size as its blur radius.
    val secondWidth = if (settings.showSeconds) p.small.measureText(":$second") else 0f
    val bodySize = (clockSize * 0.112f).coerceAtLeast(11f)
    p.body.textSize = bodySize
    p.body.color = AndroidColor.argb(208, 232, 240, 238)
    val date = "${now.monthValue}月${now.dayOfMonth}日  ${weekdays[now.dayOfWeek.value - 1]}"
    // When the day count is shown, room of seven body-text sizes is reserved to its right; with no
    // date the date row adds no width.
    val dateWidth = if (settings.showDate) p.body.measureText(date) + if (settings.showDayCount) bodySize * 7f else 0f else 0f
    p.label.textSize = clockSize * 0.085f
    val brandWidth = p.label.measureText("LUMA")
    // Panel width is the widest of the time row, date row and brand label, each plus left and
    // right padding.
    val contentWidth = maxOf(timeWidth + secondWidth + pad * 2f + clockSize * 0.12f, dateWidth + pad * 2f, brandWidth + pad * 2f)
    val panelWidth = contentWidth.coerceAtMost(w * 0.86f)
    val rowHeight = clockSize * 0.2f
    val topBand = pad * 1.3f
    val bottomBand = pad * 1.15f
    // Stacked heights: top padding, header gap, time glyphs, row gap, one date line at 1.4 × body
    // size and bottom padding; the date row is counted even when hidden.
    val panelHeight = topBand + clockSize * 0.12f + clockSize * 0.8f + rowHeight + p.body.textSize * 1.4f + bottomBand
    val centerX = if (portrait) w * 0.5f else w * 0.355f
    val centerY = if (portrait) h * 0.405f else h * 0.465f
    val margin = w * 0.055f
    // panelWidth is at most 0.86w, so the upper bound w - panelWidth - margin is at least 0.085w
    // and stays above the lower margin of 0.055w.
    val left = (centerX - panelWidth / 2f).coerceIn(margin, w - panelWidth - margin)
    val top = (centerY - panelHeight / 2f).coerceIn(h * 0.055f, h - panelHeight - h * 0.055f)
    val bounds = Rect(left, top, left + panelWidth, top + panelHeight)
    val tone = glassColors(settings.glassTone)
    // One wobble cycle per minute; with reduceMotion the phase is fixed at 0, so the outline never
    // changes.
    val phase = if (settings.reduceMotion) 0f else now.second / 60f
    val wobble = clockSize * 0.07f
    val path = liquidPanelPath(bounds, wobble, phase)

    // Blurred shadow drawn before the panel so the panel covers it, offset down and right; its
    // blur radius comes from p.small.textSize as set above.
    drawContext.canvas.nativeCanvas.apply {
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.argb(90, 0, 0, 0)
            maskFilter = BlurMaskFilter(p.small.textSize, BlurMaskFilter.Blur.NORMAL)
        }
        drawRoundRect(
            bounds.left + clockSize * 0.035f,
            bounds.top + clockSize * 0.055f,
            bounds.right + clockSize * 0.035f,
            bounds.bottom + clockSize * 0.08f,
            panelHeight * 0.23f,
            panelHeight * 0.23f,
            shadowPaint,
        )
    }

    // Everything in this block is clipped to the wobbling outline; the order is backdrop or
    // fallback, tone tint, top-left highlight, glint, then inner rim.
    clipPath(path) {
        if (backdrop != null) {
            // Crop the part of the backdrop that lies behind the panel, slightly enlarged.
            val fx = bounds.center.x / w
            // Example: screen 1000×2000, panel 600×400 centered at (500, 800), backdrop 500×1000
            // gives sw = 330, sh = 220, sx = 85, sy = 290; the crop is then stretched over the
            // panel bounds.
            val fy = bounds.center.y / h
            val sw = ((bounds.width / w) * backdrop.width * 1.1f).roundToInt().coerceIn(1, backdrop.width)
            val sh = ((bounds.height / h) * backdrop.height * 1.1f).roundToInt().coerceIn(1, backdrop.height)
            val sx = (fx * backdrop.width - sw / 2f).roundToInt().coerceIn(0, backdrop.width - sw)
            val sy = (fy * backdrop.height - sh / 2f).roundToInt().coerceIn(0, backdrop.height - sh)
            drawImage(
                image = backdrop,
                srcOffset = IntOffset(sx, sy),
                srcSize = IntSize(sw, sh),
                dstOffset = IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()),
                dstSize = IntSize(bounds.width.roundToInt(), bounds.height.roundToInt()),
                filterQuality = FilterQuality.High,
            )
        } else {
            // With no backdrop a translucent dark diagonal gradient stands in for the crop.
            drawRect(
                brush = Brush.linearGradient(listOf(Color(0xCC20313A), Color(0xCC0B131A)), bounds.topLeft, Offset(bounds.right, bounds.bottom)),
                topLeft = bounds.topLeft,
                size = bounds.size,
            )
        }
        // Glass intensity raises tint and accent alpha; intensity 1 gives tint alpha 0.22 and
        // accent alpha 0.07.
        drawRect(
            brush = Brush.linearGradient(
                listOf(
                    tone.tint.copy(alpha = 0.12f + settings.glassIntensity * 0.10f),
                    tone.accent.copy(alpha = 0.035f + settings.glassIntensity * 0.035f),
                    Color.Black.copy(alpha = 0.14f),
                ),
                bounds.topLeft,
                Offset(bounds.right, bounds.bottom),
            ),
            topLeft = bounds.topLeft,
            size = bounds.size,
        )
        drawOval(
            brush = Brush.radialGradient(
                listOf(Color.White.copy(alpha = 0.10f), Color.Transparent),
                Offset(bounds.left + bounds.width * 0.24f, bounds.top + bounds.height * 0.14f),
                bounds.height * 0.9f,
            ),
            topLeft = Offset(bounds.left - bounds.width * 0.2f, bounds.top - bounds.height * 0.4f),
            size = Size(bounds.width * 1.2f, bounds.height * 1.4f),
        )
        // Glint that sweeps across the panel every two minutes.
        val sweep = ((now.minute * 60 + now.second) % 120) / 120f
        // The glint moves from 0.15 to 0.70 of the panel width; at 7:30 past any hour the offset
        // is 450 % 120 = 90, so sweep 0.75 puts it at 0.5625 of the width.
        val x = bounds.left + bounds.width * (0.15f + sweep * 0.55f)
        drawLine(
            brush = Brush.linearGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.055f), Color.Transparent), Offset(x - bounds.width * 0.2f, bounds.top), Offset(x + bounds.width * 0.2f, bounds.bottom)),
            start = Offset(x - bounds.width * 0.1f, bounds.top - bounds.height * 0.1f),
            end = Offset(x + bounds.width * 0.08f, bounds.bottom + bounds.height * 0.1f),
            strokeWidth = bounds.height * 0.20f,
            cap = StrokeCap.Round,
        )
        // The rim is a plain rounded rectangle inset by 0.035 × clockSize, so it does not follow
        // the wobble of the outline.
        drawRoundRect(
            color = tone.rim.copy(alpha = 0.18f),
            topLeft = Offset(bounds.left + clockSize * 0.035f, bounds.top + clockSize * 0.035f),
            size = Size(bounds.width - clockSize * 0.07f, bounds.height - clockSize * 0.07f),
            cornerRadius = CornerRadius(panelHeight * 0.20f),
            style = Stroke(width = clockSize * 0.022f),
        )
    }

    // Drawn outside the clip so the full stroke width shows on the outline.
    drawPath(
        path = path,
        brush = Brush.linearGradient(
            listOf(Color.White.copy(alpha = 0.50f), Color.White.copy(alpha = 0.10f), tone.accent.copy(alpha = 0.30f), Color.White.copy(alpha = 0.12f)),
            bounds.topLeft,
            Offset(bounds.right, bounds.bottom),
        ),
        style = Stroke(width = clockSize * 0.016f),
    )
    drawLine(
        brush = Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.42f), Color.Transparent)),
        start = Offset(bounds.left + bounds.width * 0.12f, bounds.top + clockSize * 0.009f),
        end = Offset(bounds.right - bounds.width * 0.12f, bounds.top + clockSize * 0.009f),
        strokeWidth = 1.2f,
    )

    // Text goes last so it sits above every glass layer; all rows start at the left padding x.
    drawIntoCanvas { canvas ->
        val x = bounds.left + pad
        p.label.textSize = clockSize * 0.082f
        p.label.color = AndroidColor.argb(150, 239, 244, 242)
        // The header baseline sits one label height below the top padding, and the mode suffix is
        // placed after brandWidth, which was measured at the larger 0.085 size.
        val header = bounds.top + pad * 0.82f + p.label.textSize
        canvas.nativeCanvas.drawText("LUMA", x, header, p.label)
        p.label.textSize = clockSize * 0.07f
        p.label.color = AndroidColor.argb(115, 225, 233, 231)
        canvas.nativeCanvas.drawText(" · 常亮", x + brandWidth + clockSize * 0.035f, header, p.label)
        if (settings.showBattery) {
            drawBattery(canvas.nativeCanvas, bounds.right - pad, header - clockSize * 0.085f, clockSize, battery, p)
        }
        // Time baseline is 0.96 × clockSize below the header baseline.
        val y = header + clockSize * 0.2f + clockSize * 0.76f
        p.time.textSize = clockSize
        p.time.color = AndroidColor.argb(246, 247, 250, 248)
        p.shadow.textSize = clockSize
        // The shadow string is drawn in one piece, while the visible time is drawn in three pieces
        // with extra spacing around the colon so the colon can take the amber color.
        canvas.nativeCanvas.drawText("$hour:$minute", x, y + clockSize * 0.035f, p.shadow)
        canvas.nativeCanvas.drawText(hour, x, y, p.time)
        // Each piece is positioned from p.time.measureText at the full clockSize, so
        // p.time.textSize must still be clockSize here.
        val afterHour = x + p.time.measureText(hour) + clockSize * 0.015f
        p.time.color = AndroidColor.argb(230, 231, 195, 138)
        canvas.nativeCanvas.drawText(":", afterHour, y, p.time)
        val afterColon = afterHour + p.time.measureText(":") + clockSize * 0.015f
        p.time.color = AndroidColor.argb(246, 247, 250, 248)
        canvas.nativeCanvas.drawText(minute, afterColon, y, p.time)
        if (settings.showSeconds) {
            p.small.textSize = clockSize * 0.19f
            p.small.color = AndroidColor.argb(205, 192, 228, 222)
            // Seconds sit raised beside the minutes, about half a clock height above the baseline.
            canvas.nativeCanvas.drawText(second, x + timeWidth + clockSize * 0.1f, y - clockSize * 0.53f, p.small)
        }
        if (settings.showDate) {
            // The date row is anchored to the panel bottom, so it stays in place whatever the time
            // row height is.
            val dateBaseline = bounds.bottom - pad * 0.92f
            p.body.textSize = bodySize
            p.body.color = AndroidColor.argb(208, 233, 240, 238)
            canvas.nativeCanvas.drawText(date, x, dateBaseline, p.body)
            if (settings.showDayCount) {
                val day = "第 ${now.dayOfYear} 天"
                p.small.textSize = bodySize * 0.78f
                p.small.color = AndroidColor.argb(110, 211, 224, 220)
                // The day count is right-aligned to the panel's inner right edge.
                canvas.nativeCanvas.drawText(day, bounds.right - pad - p.small.measureText(day), dateBaseline, p.small)
            }
        }
        p.small.textSize = clockSize * 0.055f
        p.small.color = AndroidColor.argb(95, 255, 255, 255)
        canvas.nativeCanvas.drawText("GLASS · 01", x, bounds.bottom - pad * 0.22f, p.small)
        p.small.color = AndroidColor.argb(70, 255, 255, 255)
        // The label text is picked by mode twice, once to draw and once to measure for right
        // alignment.
        canvas.nativeCanvas.drawText(if (mode == ScreenMode.SCREENSAVER) "AMBIENT" else "ALWAYS ON", bounds.right - pad - p.small.measureText(if (mode == ScreenMode.SCREENSAVER) "AMBIENT" else "ALWAYS ON"), bounds.bottom - pad * 0.22f, p.small)
    }
}

/**
 * Left-aligned face: header label, time with amber colon and raised seconds, an amber underline,
 * date rows below, and a battery icon in the top right corner.
 */
private fun DrawScope.drawMinimalClock(
    settings: LumaSettings,
    now: ZonedDateTime,
    battery: BatteryState,
    hour: String,
    minute: String,
    second: String,
    p: NativeClockPaints,
    mode: ScreenMode,
) {
    val w = size.width
    val h = size.height
    val portrait = h > w
    val clockSize = minOf(w, h) * 0.255f
    // x and y are fixed fractions of the screen; the time row is not centered.
    val x = if (portrait) w * 0.11f else w * 0.12f
    val y = if (portrait) h * 0.40f else h * 0.48f
    p.time.textSize = clockSize
    // All three widths are measured at clockSize before drawing, since later code changes only
    // color on p.time.
    val timeWidth = p.time.measureText("$hour:$minute")
    val hourPartWidth = p.time.measureText(hour)
    val colonWidth = p.time.measureText(":")
    drawIntoCanvas { canvas ->
        p.label.textSize = clockSize * 0.075f
        p.label.color = AndroidColor.argb(150, 231, 195, 138)
        // The header label sits 0.8 × clockSize above y, and the time baseline 0.25 × clockSize
        // below it.
        canvas.nativeCanvas.drawText("LUMA  /  ${if (mode == ScreenMode.SCREENSAVER) "AMBIENT" else "常亮"}", x, y - clockSize * 0.80f, p.label)
        val baseline = y + clockSize * 0.25f
        p.shadow.textSize = clockSize
        canvas.nativeCanvas.drawText("$hour:$minute", x, baseline + clockSize * 0.035f, p.shadow)
        p.time.color = AndroidColor.argb(246, 247, 250, 248)
        canvas.nativeCanvas.drawText(hour, x, baseline, p.time)
        p.time.color = AndroidColor.argb(235, 231, 195, 138)
        // Colon and minutes are offset by 0.012 × clockSize each, matching the spacing the liquid
        // face uses.
        canvas.nativeCanvas.drawText(":", x + hourPartWidth + clockSize * 0.012f, baseline, p.time)
        p.time.color = AndroidColor.argb(246, 247, 250, 248)
        canvas.nativeCanvas.drawText(minute, x + hourPartWidth + colonWidth + clockSize * 0.024f, baseline, p.time)
        if (settings.showSeconds) {
            p.small.textSize = clockSize * 0.150f
            p.small.color = AndroidColor.argb(190, 219, 234, 229)
            canvas.nativeCanvas.drawText(second, x + timeWidth + clockSize * 0.13f, baseline - clockSize * 0.55f, p.small)
        }
        // Underline length follows the measured time width, so it grows with wider digit strings
        // such as "12:58".
        drawLine(Luma.amber.copy(alpha = 0.8f), Offset(x, baseline + clockSize * 0.20f), Offset(x + timeWidth * 0.83f + clockSize * 0.13f, baseline + clockSize * 0.20f), strokeWidth = 1.1f)
        p.body.textSize = clockSize * 0.11f
        p.body.color = AndroidColor.argb(190, 226, 236, 233)
        if (settings.showDate) {
            canvas.nativeCanvas.drawText("${now.monthValue}月${now.dayOfMonth}日  ${weekdays[now.dayOfWeek.value - 1]}", x, baseline + clockSize * 0.40f, p.body)
            if (settings.showDayCount) {
                p.small.textSize = clockSize * 0.075f
                p.small.color = AndroidColor.argb(105, 224, 233, 231)
                canvas.nativeCanvas.drawText("第 ${now.dayOfYear} 天", x, baseline + clockSize * 0.56f, p.small)
            }
        }
        // Battery is right-anchored closer to the edge in landscape, at 0.94w, against 0.90w in
        // portrait.
        if (settings.showBattery) drawBattery(canvas.nativeCanvas, w - w * if (portrait) 0.10f else 0.06f, h * 0.11f, clockSize * 0.60f, battery, p)
    }
}

/**
 * Split-flap face: one card per digit, amber dot pairs between hour, minute and second groups,
 * centered on screen, with the date centered below.
 */
private fun DrawScope.drawFlipClock(
    settings: LumaSettings,
    now: ZonedDateTime,
    battery: BatteryState,
    hour: String,
    minute: String,
    second: String,
    p: NativeClockPaints,
) {
    val w = size.width
    val h = size.height
    val portrait = h > w
    // Number of digit cards, four for HH MM and six with seconds.
    val groups = if (settings.showSeconds) 6 else 4
    val card = minOf(w, h) * 0.145f
    val gap = card * 0.18f
    val separatorWidth = card * 0.26f
    val cardWidth = card * 0.94f
    val cardHeight = card * 1.34f
    val maxWidth = w * 0.82f
    // Unscaled row width: cards, gaps between each adjacent card and one or two separators; for a
    // 1000-wide screen with seconds it is about 1023.7 against a max of 820, giving scale ≈ 0.80.
    val rawWidth = groups * cardWidth + (groups - 1) * gap + (if (settings.showSeconds) 2 else 1) * separatorWidth
    // Shrink the cards to fit; the separator keeps its width.
    val scale = if (rawWidth > maxWidth) maxWidth / rawWidth else 1f
    val actualCard = card * scale
    val actualGap = gap * scale
    val actualCardWidth = cardWidth * scale
    val actualCardHeight = cardHeight * scale
    // Padding makes a 12-hour "9" into "09", so digits always has 4 or 6 characters and the
    // separator checks at index 2 and 4 line up.
    val digits = (hour.padStart(2, '0') + minute + if (settings.showSeconds) second else "")
    // Scaled cards and gaps plus full-width separators, which is exactly how the cursor advances
    // below, so x centers the row.
    val totalWidth = rawWidth * scale + (if (settings.showSeconds) 2 else 1) * separatorWidth * (1f - scale)
    val x = (w - totalWidth) / 2f
    val y = if (portrait) h * 0.32f else h * 0.40f
    // cursor is local to this call and restarts at x on every draw.
    var cursor = x
    drawIntoCanvas { canvas ->
        p.card.textSize = actualCard * 0.86f
        p.card.color = AndroidColor.argb(242, 246, 249, 247)
        // For each digit: optional separator dots, the card, the centered glyph, then a hinge line
        // and two pins across the card middle.
        digits.forEachIndexed { index, char ->
            if (index == 2 || (settings.showSeconds && index == 4)) {
                // The two dots sit 0.18 × card above and below the card's vertical center; the
                // cursor then moves by the unscaled separator width.
                drawCircle(Luma.amber.copy(alpha = 0.9f), actualCard * 0.038f, Offset(cursor + separatorWidth * 0.5f, y + actualCardHeight / 2f - actualCard * 0.18f))
                drawCircle(Luma.amber.copy(alpha = 0.9f), actualCard * 0.038f, Offset(cursor + separatorWidth * 0.5f, y + actualCardHeight / 2f + actualCard * 0.18f))
                cursor += separatorWidth
            }
            val rect = Rect(cursor, y, cursor + actualCardWidth, y + actualCardHeight)
            drawFlipCard(rect, actualCard)
            // Subtracting half of ascent plus descent centers the glyph box on the card's vertical
            // middle.
            val centerY = y + actualCardHeight / 2f - (p.card.fontMetrics.ascent + p.card.fontMetrics.descent) / 2f
            val width = p.card.measureText(char.toString())
            canvas.nativeCanvas.drawText(char.toString(), rect.center.x - width / 2f, centerY, p.card)
            drawLine(Color.Black.copy(alpha = 0.32f), Offset(rect.left + actualCard * 0.06f, rect.center.y), Offset(rect.right - actualCard * 0.06f, rect.center.y), strokeWidth = 1f)
            drawCircle(Color.White.copy(alpha = 0.24f), actualCard * 0.015f, Offset(rect.left + actualCard * 0.08f, rect.center.y))
            drawCircle(Color.White.copy(alpha = 0.24f), actualCard * 0.015f, Offset(rect.right - actualCard * 0.08f, rect.center.y))
            // No gap after the last card, matching the (groups - 1) gaps counted in rawWidth.
            cursor += actualCardWidth + if (index < digits.lastIndex) actualGap else 0f
        }
        p.body.textSize = actualCard * 0.10f
        p.body.color = AndroidColor.argb(170, 224, 233, 231)
        if (settings.showDate) {
            val date = "${now.monthValue}月${now.dayOfMonth}日  ${weekdays[now.dayOfWeek.value - 1]}"
            // The date is centered horizontally on the screen, 0.26 × card below the cards.
            canvas.nativeCanvas.drawText(date, (w - p.body.measureText(date)) / 2f, y + actualCardHeight + actualCard * 0.26f, p.body)
        }
        if (settings.showBattery) drawBattery(canvas.nativeCanvas, w - w * 0.08f, h * 0.10f, actualCard * 0.60f, battery, p)
    }
}

/**
 * Draws one card as three stacked layers: dark diagonal fill, a fading highlight over the top 48%,
 * and a thin outline, all with corner radius 0.12 × fontSize.
 */
private fun DrawScope.drawFlipCard(rect: Rect, fontSize: Float) {
    drawRoundRect(
        brush = Brush.linearGradient(listOf(Color(0xCC121C24), Color(0xCC080D12)), rect.topLeft, Offset(rect.right, rect.bottom)),
        topLeft = rect.topLeft,
        size = rect.size,
        cornerRadius = CornerRadius(fontSize * 0.12f),
    )
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.06f), Color.Transparent)),
        topLeft = rect.topLeft,
        size = Size(rect.width, rect.height * 0.48f),
        cornerRadius = CornerRadius(fontSize * 0.12f),
    )
    drawRoundRect(
        color = Color.White.copy(alpha = 0.10f),
        topLeft = rect.topLeft,
        size = rect.size,
        cornerRadius = CornerRadius(fontSize * 0.12f),
        style = Stroke(width = 1.1f),
    )
}

/**
 * Dial face: a round window onto the backdrop or a dark disc, shading and rings, 60 ticks, hands,
 * a center cap, then centered date rows and a corner battery icon.
 */
private fun DrawScope.drawAnalogClock(
    settings: LumaSettings,
    now: ZonedDateTime,
    battery: BatteryState,
    backdrop: ImageBitmap?,
    p: NativeClockPaints,
) {
    val w = size.width
    val h = size.height
    val portrait = h > w
    val clockSize = minOf(w, h) * 0.19f
    val cx = if (portrait) w * 0.5f else w * 0.34f
    val cy = if (portrait) h * 0.40f else h * 0.47f
    val radius = clockSize
    val rect = Rect(cx - radius, cy - radius, cx + radius, cy + radius)
    // The whole backdrop is stretched to the screen size and clipped to the dial circle, so the
    // dial shows the image behind it, dimmed by a translucent overlay.
    if (backdrop != null) {
        clipPath(Path().apply { addOval(rect) }) {
            drawImage(backdrop, dstOffset = IntOffset.Zero, dstSize = IntSize(w.roundToInt(), h.roundToInt()), filterQuality = FilterQuality.Low)
            drawRect(Color(0x66070C10))
        }
    } else {
        drawCircle(Color(0xCC0B131A), radius, Offset(cx, cy))
    }
    drawCircle(
        brush = Brush.radialGradient(listOf(Color.White.copy(alpha = 0.12f), Color.Transparent, Color.Black.copy(alpha = 0.20f)), Offset(cx - radius * 0.25f, cy - radius * 0.30f), radius * 1.2f),
        radius = radius,
        center = Offset(cx, cy),
    )
    drawCircle(Color.White.copy(alpha = 0.35f), radius, Offset(cx, cy), style = Stroke(1.2f))
    drawCircle(Color.White.copy(alpha = 0.08f), radius * 0.94f, Offset(cx, cy), style = Stroke(1f))
    // Tick index 0 points right; each step adds 6°, and every fifth tick is a longer, brighter
    // hour mark, index 45 being 12 o'clock.
    repeat(60) { index ->
        val angle = index * 6.0 * PI / 180
        val major = index % 5 == 0
        val inner = radius * if (major) 0.82f else 0.87f
        val outer = radius * 0.90f
        drawLine(
            color = Color.White.copy(alpha = if (major) 0.72f else 0.24f),
            start = Offset(cx + cos(angle).toFloat() * inner, cy + sin(angle).toFloat() * inner),
            end = Offset(cx + cos(angle).toFloat() * outer, cy + sin(angle).toFloat() * outer),
            strokeWidth = if (major) 2f else 1f,
            cap = StrokeCap.Round,
        )
    }
    // Angles in degrees, 0 pointing right, so 12 o'clock is -90.
    val hourAngle = ((now.hour % 12) + now.minute / 60f) * 30f - 90f
    // Minute and second hands jump in whole steps, while the hour hand creeps with the minutes:
    // 10:45 gives (10 + 0.75) × 30 - 90 = 232.5°.
    val minuteAngle = now.minute * 6f - 90f
    val secondAngle = now.second * 6f - 90f
    drawHand(cx, cy, hourAngle, radius * 0.48f, radius * 0.035f, Color(0xFFF0F5F3), radius)
    drawHand(cx, cy, minuteAngle, radius * 0.70f, radius * 0.022f, Color(0xFFF0F5F3), radius)
    // The second hand is thin and amber and is drawn after the others so it sits on top; the cap
    // circles follow and cover the hand roots.
    if (settings.showSeconds) drawHand(cx, cy, secondAngle, radius * 0.78f, radius * 0.009f, Luma.amber, radius)
    drawCircle(Luma.amber, radius * 0.028f, Offset(cx, cy))
    drawCircle(Color(0xFF10181E), radius * 0.012f, Offset(cx, cy))
    drawIntoCanvas { canvas ->
        p.body.textSize = radius * 0.11f
        p.body.color = AndroidColor.argb(205, 226, 236, 233)
        if (settings.showDate) {
            val date = "${now.monthValue}月${now.dayOfMonth}日  ${weekdays[now.dayOfWeek.value - 1]}"
            canvas.nativeCanvas.drawText(date, cx - p.body.measureText(date) / 2f, cy + radius * 1.28f, p.body)
            if (settings.showDayCount) {
                val day = "第 ${now.dayOfYear} 天"
                p.small.textSize = radius * 0.085f
                p.small.color = AndroidColor.argb(120, 214, 229, 225)
                canvas.nativeCanvas.drawText(day, cx - p.small.measureText(day) / 2f, cy + radius * 1.48f, p.small)
            }
        }
        // Battery icon scale comes from the screen, not the dial radius.
        if (settings.showBattery) drawBattery(canvas.nativeCanvas, w - w * 0.06f, h * 0.10f, minOf(w, h) * 0.09f, battery, p)
    }
}

// Draws a hand from slightly behind the center out to the given length.
private fun DrawScope.drawHand(cx: Float, cy: Float, degrees: Float, length: Float, width: Float, color: Color, radius: Float) {
    // The tail always extends 0.08 × radius behind the center, the same for every hand regardless
    // of its length.
    val angle = degrees * PI / 180
    drawLine(
        color = color,
        start = Offset(cx - cos(angle).toFloat() * radius * 0.08f, cy - sin(angle).toFloat() * radius * 0.08f),
        end = Offset(cx + cos(angle).toFloat() * length, cy + sin(angle).toFloat() * length),
        strokeWidth = width,
        cap = StrokeCap.Round,
    )
}

/**
 * right is the icon's right edge including the cap, baseline is the label's text baseline, and
 * clockSize scales every part; callers pass differing sizes.
 */
private fun drawBattery(canvas: android.graphics.Canvas, right: Float, baseline: Float, clockSize: Float, battery: BatteryState, p: NativeClockPaints) {
    val label = "${battery.percent}%"
    p.small.textSize = clockSize * 0.105f
    p.small.color = AndroidColor.argb(155, 225, 235, 232)
    val width = p.small.measureText(label)
    val bodyWidth = clockSize * 0.20f
    val bodyHeight = clockSize * 0.105f
    // The percentage label goes to the left of the icon, separated by 0.035 × clockSize.
    val x = right - bodyWidth
    // The body top is 0.72 × bodyHeight above the baseline, so it hangs 0.28 × bodyHeight below
    // it.
    val y = baseline - bodyHeight * 0.72f
    canvas.drawText(label, x - width - clockSize * 0.035f, baseline, p.small)
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = maxOf(1f, clockSize * 0.009f)
        color = AndroidColor.argb(150, 230, 238, 235)
    }
    // The outline covers 90% of bodyWidth; the last 10% is the terminal cap drawn below.
    canvas.drawRoundRect(x, y, x + bodyWidth * 0.9f, y + bodyHeight, bodyHeight * 0.28f, bodyHeight * 0.28f, stroke)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = if (battery.charging) AndroidColor.argb(210, 163, 221, 202) else AndroidColor.argb(160, 235, 241, 238)
    }
    // The fill runs inside an inset of 0.16 × bodyHeight on each side; with clockSize 100 and 50%,
    // the start is x + 1.68 and the end is 14.64 × 0.5 = 7.32 further.
    val end = x + bodyHeight * 0.16f + (bodyWidth * 0.9f - bodyHeight * 0.32f) * (battery.percent / 100f)
    canvas.drawRoundRect(x + bodyHeight * 0.16f, y + bodyHeight * 0.2f, end, y + bodyHeight * 0.8f, bodyHeight * 0.12f, bodyHeight * 0.12f, fill)
    val cap = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.argb(150, 230, 238, 235) }
    canvas.drawRoundRect(x + bodyWidth * 0.9f, y + bodyHeight * 0.32f, x + bodyWidth, y + bodyHeight * 0.68f, bodyHeight * 0.10f, bodyHeight * 0.10f, cap)
    if (battery.charging) {
        // When charging, the fill turns green and a bolt glyph is drawn over the left end of the
        // icon.
        val bolt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.argb(220, 231, 195, 138); textSize = bodyHeight * 1.25f; typeface = Typeface.DEFAULT_BOLD }
        canvas.drawText("⚡", x - bodyHeight * 0.20f, y + bodyHeight * 0.90f, bolt)
    }
}

/**
 * Maps each glass tone to three opaque colors that the liquid face reads as tint, accent and rim
 * and applies its own alpha to.
 */
private fun glassColors(tone: GlassTone): GlassToneColors = when (tone) {
    GlassTone.MIST -> GlassToneColors(Color(0xFFE9F2F1), Color(0xFFB6C8CA), Color(0xFFB7E2DE))
    GlassTone.ICE -> GlassToneColors(Color(0xFFC8E9F2), Color(0xFF7FA9BE), Color(0xFFA9DDEB))
    GlassTone.CHAMPAGNE -> GlassToneColors(Color(0xFFF4E0BC), Color(0xFFC79A5A), Color(0xFFE9C78E))
    GlassTone.NIGHT -> GlassToneColors(Color(0xFF9CA8B4), Color(0xFF35434F), Color(0xFF8FB3B5))
}

// Rounded panel whose corners and top edge breathe with the given phase.
private fun liquidPanelPath(rect: Rect, wobble: Float, phase: Float): Path {
    // Base corner radius is 0.235 of the panel height; wobble shifts only the top edge and the
    // top-left corner.
    val radius = rect.height * 0.235f
    // sway and breath trace a circle of radius wobble over one minute; at phase 0 breath = wobble,
    // lowering the top by 0.15 × wobble, and at phase 0.25 sway = wobble, widening the top-left
    // corner by 0.2 × wobble.
    val sway = sin(2 * phase * PI).toFloat() * wobble
    val breath = cos(2 * phase * PI).toFloat() * wobble
    return Path().apply {
        // The other three corners keep fixed, slightly unequal radii, so the panel is asymmetric
        // even when phase is 0.
        addRoundRect(
            RoundRect(
                left = rect.left,
                top = rect.top + breath * 0.15f,
                right = rect.right,
                bottom = rect.bottom,
                topLeftCornerRadius = CornerRadius(radius + sway * 0.20f, radius + breath * 0.20f),
                topRightCornerRadius = CornerRadius(radius * 0.88f, radius),
                bottomRightCornerRadius = CornerRadius(radius * 1.10f, radius * 0.96f),
                bottomLeftCornerRadius = CornerRadius(radius * 0.92f, radius),
            ),
        )
    }
}
