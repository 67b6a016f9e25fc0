/*
 * Unit-tests the mask and image helpers of DepthAnalyzer and one full analysis. mask() turns rows
 * of '#' and '.' into a row-major BooleanArray, which the helpers take together with its width and
 * height.
 */
package com.tellanex.ambient.depth

import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DepthAnalyzerTest {
    /**
     * Index it maps to row it / width and column it % width, where width is the first row's
     * length, so all rows must share that length.
     */
    private fun mask(vararg rows: String) = BooleanArray(rows.size * rows[0].length) { rows[it / rows[0].length][it % rows[0].length] == '#' }

    @Test
    fun enclosedHolesAreFilledAndBorderBackgroundStays() {
        // Only the hole that the ring encloses is filled; in the open shape the gap reaches the
        // border, so it stays background.
        val ring = mask(".....", ".###.", ".#.#.", ".###.", ".....")
        assertArrayEquals(mask(".....", ".###.", ".###.", ".###.", "....."), DepthAnalyzer.fillHoles(ring, 5, 5))
        val open = mask("#.#", "#.#", "###")
        assertArrayEquals(open, DepthAnalyzer.fillHoles(open, 3, 3))
    }

    @Test
    fun theComponentKeptWeighsSizeAgainstNearnessToTheFocus() {
        val two = mask(
            "##..........",
            "##......####",
            "........####",
            "........####",
        )
        val right = mask(
            "............",
            "........####",
            "........####",
            "........####",
        )
        // The right block has 12 cells and the left has 4. The right one is kept even with the
        // focus arguments at 0.1, 0.1 beside the small block, so here size outweighs nearness.
        assertArrayEquals(right, DepthAnalyzer.keepLargestComponent(two, 12, 4, 0.1f, 0.1f))
        // An empty mask has no component and comes back all false.
        assertArrayEquals(BooleanArray(48), DepthAnalyzer.keepLargestComponent(BooleanArray(48), 12, 4, 0.5f, 0.5f))
    }

    @Test
    fun closingBridgesGapsAndBoxBlurAveragesWithClampedEdges() {
        val gap = mask("##.##")
        // Closing with radius 1: the true call joins "##.##" into one run, and the false call then
        // leaves all five cells set.
        assertArrayEquals(mask("#####"), DepthAnalyzer.morph(DepthAnalyzer.morph(gap, 5, 1, true, 1), 5, 1, false, 1))
        val source = floatArrayOf(0f, 0f, 3f, 0f, 0f)
        // Each output cell is the mean of three neighbours, e.g. index 1 is (0+0+3)/3 = 1. The
        // ends stay 0 because edge cells repeat the border value.
        assertArrayEquals(floatArrayOf(0f, 1f, 1f, 1f, 0f), DepthAnalyzer.blurFloats(source, 5, 1, 1, 1), 1e-5f)
        // blurFloats returns a new array and leaves its input unchanged.
        assertEquals(3f, source[2])
    }

    @Test
    fun eachBackdropColourIsItsOwnClusterSoASubjectStandsOut() {
        // Black and teal differ only in their top bits; a grey figure stands before them.
        val pixels = IntArray(560 * 420) { i ->
            val x = i % 560; val y = i / 560
            when {
                // The grey figure is 160x260, centred on the seam between the black half and the
                // teal half.
                x in 200 until 360 && y in 120 until 380 -> Color.rgb(60, 60, 60)
                x < 280 -> Color.BLACK
                else -> Color.rgb(0, 192, 192)
            }
        }
        val photo = Bitmap.createBitmap(560, 420, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 560, 0, 0, 560, 420) }
        val meta = runBlocking { DepthAnalyzer.analyze(RuntimeEnvironment.getApplication(), photo) }.meta
        // With each backdrop colour as its own cluster, the grey figure stands apart and the
        // analysis reports confidence above 0.9.
        assertTrue("confidence ${meta.confidence}", meta.confidence > 0.9f)
    }
}
