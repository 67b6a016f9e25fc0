/*
 * Animates a rain scene on a Compose canvas: drops and splash ripples live in parallel float
 * arrays indexed by slot, with a lightning level and a mist tint drawn over them. ensureSize must
 * first receive a nonzero size, because update does nothing until then. Each update reads
 * LumaSettings through configure, moves drops and recycles those that fall past the bottom, ages
 * splashes, adds at most one new splash and runs the lightning timer. drawRain and drawMist only
 * read this state.
 */
package com.tellanex.ambient.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.tellanex.ambient.data.LumaSettings
import kotlin.math.max
import kotlin.random.Random

class RainSimulation(seed: Int) {
    private val random = Random(seed)
    private val maxDrops = MAX_DROPS
    private val x = FloatArray(maxDrops)
    private val y = FloatArray(maxDrops)
    private val speed = FloatArray(maxDrops)
    private val length = FloatArray(maxDrops)
    private val width = FloatArray(maxDrops)
    private val alpha = FloatArray(maxDrops)
    /**
     * Depth lies in 0..1 for each drop, and speed, length, width and alpha all come from it, so a
     * higher depth gives a faster, longer, wider and more opaque drop.
     */
    private val depth = FloatArray(maxDrops)
    /**
     * Only drops in slots below currentCount are moved and drawn. The other slots stay in the
     * arrays unused.
     */
    private var currentCount = 0
    private var targetCount = 0

    private val maxSplashes = MAX_SPLASHES
    private val splashX = FloatArray(maxSplashes)
    private val splashY = FloatArray(maxSplashes)
    private val splashAge = FloatArray(maxSplashes)
    private val splashLife = FloatArray(maxSplashes)
    private val splashRadius = FloatArray(maxSplashes)
    private var splashCount = 0

    private var widthPx = 0f
    private var heightPx = 0f
    private var wind = 0.2f
    private var intensity = 0.5f
    private var lightningEnabled = true
    private var lightning = 0f
    private var lightningCooldown = 4f

    fun configure(settings: LumaSettings) {
        intensity = settings.rainIntensity
        wind = settings.rainWind
        lightningEnabled = settings.rainLightning
        // At intensity 0.5 this gives 50 + 0.25 × 620 = 205 drops. At 1.0 it gives 670 before the
        // clamp to maxDrops.
        val desired = (50 + intensity * intensity * 620).toInt().coerceIn(30, maxDrops)
        // Both branches end with targetCount equal to desired.
        targetCount = if (currentCount == 0) desired else targetCount
        if (targetCount != desired) {
            targetCount = desired
        }
    }

    // On the first measurement the drops are rebuilt; on later size changes
    // existing drop positions are rescaled to the new size.
    fun ensureSize(width: Int, height: Int) {
        if (width == 0 || height == 0) return
        val nw = width.toFloat()
        val nh = height.toFloat()
        if (widthPx == nw && heightPx == nh) return

        val oldW = widthPx
        val oldH = heightPx
        widthPx = nw
        heightPx = nh

        if (oldW == 0f || oldH == 0f) {
            rebuild()
            return
        }

        // Only the first currentCount drops are rescaled. Length follows the height ratio but is
        // held within 0.8 to 1.2, so a height change from 1000 to 1500 lengthens drops by 1.2, not
        // 1.5.
        val scaleY = nh / oldH
        for (i in 0 until currentCount) {
            x[i] = (x[i] / oldW) * nw
            y[i] = (y[i] / oldH) * nh
            length[i] *= scaleY.coerceIn(0.8f, 1.2f)
        }
        // Splash ripples are cleared on resize.
        splashCount = 0
    }

    /**
     * Scatters every slot over the whole area and draws new depths, then leaves currentCount at 0.
     * The next update therefore treats the slots up to targetCount as newly added drops.
     */
    private fun rebuild() {
        currentCount = 0
        for (i in 0 until maxDrops) {
            x[i] = random.nextFloat() * widthPx
            y[i] = random.nextFloat() * heightPx
            val z = random.nextFloat()
            depth[i] = z
            // At intensity 0.5 the speed factor is 1.075, so speed runs from about 559 px/s at
            // depth 0 to about 1226 px/s at depth 1. At height 1600 the length factor is 1.3,
            // which makes a depth-1 drop 57.2 px long.
            speed[i] = (520f + z * 620f) * (0.8f + intensity * 0.55f)
            length[i] = (12f + z * 32f) * (0.7f + heightPx / 1600f * 0.6f)
            width[i] = 0.6f + z * 1.5f
            alpha[i] = 0.1f + z * 0.28f
        }
        splashCount = 0
        currentCount = 0
    }

    fun update(dt: Float, settings: LumaSettings) {
        if (widthPx <= 0f || heightPx <= 0f) return
        configure(settings)
        // This clamps at 24 instead of 30. At intensity 0.5 it still gives 205, the same as
        // configure.
        val desired = (50 + intensity * intensity * 620).toInt().coerceIn(24, maxDrops)
        if (targetCount != desired) {
            targetCount = desired
        }

        // Initialize the drops added when the target count grows.
        if (currentCount < targetCount) {
            for (i in currentCount until minOf(targetCount, maxDrops)) {
                // A slot keeps its earlier position unless both coordinates are zero, in which
                // case it starts above the top edge within 40% of the height. Depth and the values
                // derived from it are drawn again in either case.
                if (x[i] == 0f && y[i] == 0f) {
                    x[i] = random.nextFloat() * widthPx
                    y[i] = -random.nextFloat() * heightPx * 0.4f
                }
                val z = random.nextFloat()
                depth[i] = z
                speed[i] = (520f + z * 620f) * (0.8f + intensity * 0.55f)
                length[i] = (12f + z * 32f) * (0.7f + heightPx / 1600f * 0.6f)
                width[i] = 0.6f + z * 1.5f
                alpha[i] = 0.1f + z * 0.28f
            }
        }
        // currentCount takes desired directly, so lowering intensity stops moving and drawing the
        // upper slots at once.
        currentCount = desired

        for (i in 0 until desired) {
            y[i] += speed[i] * dt
            // Wind drift grows with depth: wind 0.2, depth 0.5 and dt 0.016 move a drop about 0.3
            // px sideways.
            x[i] += wind * 110f * dt * (0.35f + depth[i])
            // Drops more than 40 px below the bottom are recycled to a random spot above the top.
            // Their new x spans from 6% left of the area to 6% right of it.
            if (y[i] > heightPx + 40f) {
                y[i] = -random.nextFloat() * heightPx * 0.28f - 20f
                x[i] = random.nextFloat() * widthPx * 1.12f - widthPx * 0.06f
                depth[i] = random.nextFloat()
                speed[i] = (520f + depth[i] * 620f) * (0.8f + intensity * 0.55f)
                length[i] = (12f + depth[i] * 32f) * (0.7f + heightPx / 1600f * 0.6f)
                width[i] = 0.6f + depth[i] * 1.5f
                alpha[i] = 0.1f + depth[i] * 0.28f
            }
        }

        for (i in 0 until splashCount) {
            splashAge[i] += dt
            splashRadius[i] += dt * 20f
            // Expired splashes keep their slot until a new splash takes it. A life of 0.001 marks
            // them, and drawRain skips any life at or below 0.01.
            if (splashAge[i] >= splashLife[i]) {
                splashAge[i] = 0f
                splashLife[i] = 0.001f
            }
        }
        val splashRate = 3f + settings.rainIntensity * 26f
        // At most one splash is added per frame, with chance rate × dt. At intensity 0.5 the rate
        // is 16/s, so at dt 0.016 the chance is about 0.26. The first expired slot is reused.
        var slot = 0
        while (slot < splashCount && splashLife[slot] > 0.01f) slot++
        if (random.nextFloat() < splashRate * dt && slot < maxSplashes) {
            if (slot == splashCount) splashCount++
            splashX[slot] = random.nextFloat() * widthPx
            // Splashes land in the band from 66% to 96% of the height and last 0.26 to 0.64 s.
            splashY[slot] = heightPx * (0.66f + random.nextFloat() * 0.3f)
            splashAge[slot] = 0f
            splashLife[slot] = 0.26f + random.nextFloat() * 0.38f
            splashRadius[slot] = 1f + random.nextFloat() * 2.5f
        }

        // A flash at level 1 fades to 0 in about 0.26 s. When the cooldown runs out a new one of 9
        // to 25 s starts, but a flash only fires above intensity 0.25. With lightning disabled the
        // level is held at 0 while the cooldown keeps counting down.
        lightning = max(0f, lightning - dt * 3.8f)
        lightningCooldown -= dt
        if (lightningEnabled && lightningCooldown <= 0f) {
            lightningCooldown = 9f + random.nextFloat() * 16f
            if (settings.rainIntensity > 0.25f) lightning = 1f
        } else if (!lightningEnabled) {
            lightning = 0f
        }
    }

    fun drawRain(scope: DrawScope) {
        with(scope) {
            for (i in 0 until currentCount) {
                // Each streak runs downward from its head and leans left for positive wind. Wind
                // 0.2, length 40 and depth 0.5 give a 4.8 px horizontal offset.
                val angle = wind * length[i] * (0.35f + depth[i] * 0.5f)
                drawLine(
                    color = Color(0xFFC5DCDF).copy(alpha = alpha[i]),
                    start = Offset(x[i], y[i]),
                    end = Offset(x[i] - angle, y[i] + length[i] * (0.8f + depth[i] * 0.6f)),
                    strokeWidth = width[i],
                    cap = StrokeCap.Round
                )
            }
            for (i in 0 until splashCount) {
                val life = splashLife[i]
                if (life <= 0.01f) continue
                val progress = (splashAge[i] / life).coerceIn(0f, 1f)
                // Ripples start at alpha 0.16 and fade linearly. Past about 97% of their life the
                // fade reaches 0.005 or less and they are skipped. The radius grows by up to 16 px
                // over the life, and the oval's height is 0.3 of its width.
                val fade = (1f - progress) * 0.16f
                if (fade <= 0.005f) continue
                val radius = splashRadius[i] + progress * 16f
                drawOval(
                    color = Color(0xFFD5E8E7).copy(alpha = fade),
                    topLeft = Offset(splashX[i] - radius, splashY[i] - radius * 0.30f),
                    size = Size(radius * 2f, radius * 0.60f),
                    style = Stroke(width = 0.8f)
                )
            }
            if (lightning > 0f) {
                // The flash tint covers the whole scope and peaks at alpha 0.055.
                drawRect(Color(0xFFDAE9F0).copy(alpha = lightning * 0.055f))
            }
        }
    }

    fun drawMist(scope: DrawScope) {
        with(scope) {
            // Darkens from transparent at 55% of the height down to the bottom, where alpha is
            // 0.16 at intensity 0 and 0.32 at intensity 1.
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color(0xFF071015).copy(alpha = 0.16f + intensity * 0.16f)), startY = heightPx * 0.55f, endY = heightPx))
        }
    }
}
