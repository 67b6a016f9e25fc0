/*
 * Round-trips a depth cache through DepthStore under a key holding ':' and '/', then breaks one
 * part at a time to show that load gives null rather than a partial cache.
 */
package com.tellanex.ambient.data

import android.graphics.Bitmap
import com.tellanex.ambient.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DepthStoreTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aCacheLoadsOnlyWhenWholeAndReadable() {
        val meta = DepthMeta(0.7f, true, 0.3f, 0.4f, 0.6f, 123L, 400, 300, 2, true)
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // The mask argument is null, so the loaded cache carries no mask path.
        DepthStore.save(app, "user:a/b", bitmap, bitmap, null, meta)
        val loaded = DepthStore.load(app, "user:a/b")!!
        assertEquals(meta, loaded.meta)
        assertNull(loaded.maskPath)

        DepthStore.metaFile(app, "user:a/b").writeText("{not json")
        assertNull(DepthStore.load(app, "user:a/b"))
        // Saving again restores readable metadata, so the null that follows comes from the deleted
        // background file alone.
        DepthStore.save(app, "user:a/b", bitmap, bitmap, null, meta)
        DepthStore.backgroundFile(app, "user:a/b").delete()
        assertNull(DepthStore.load(app, "user:a/b"))
    }
}
