/*
 * Covers how scenes reach the screen: the three built-in scenes and their per-orientation assets,
 * a load that fails on a missing file, photos imported through the system picker or a share
 * intent, and the depth cache kept for each scene. Test photos are made on the spot as a light
 * rectangle on a dark ground and written to the cache directory. The view model is then driven
 * directly or through Screen clicks, and each step waits on its ui state rather than on a fixed
 * time.
 */
package com.tellanex.ambient.data

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import com.tellanex.ambient.Screen
import com.tellanex.ambient.ScreenTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScenesTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()

    /** A photo of a bright figure on a plain dark ground. */
    private fun photo(name: String, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(20, 34, 40))
        Canvas(bitmap).drawRect(width * 0.38f, height * 0.25f, width * 0.62f, height * 0.95f, Paint().apply { color = Color.rgb(236, 214, 190) })
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // Rows run from a quarter of the height to 95 percent of it, and columns run from 38 to 62
        // percent of the width. For 400x300 that covers x 152..247 and y 75..284.
        for (y in (height / 4) until (height * 95 / 100)) for (x in (width * 38 / 100) until (width * 62 / 100)) pixels[y * width + x] = Color.rgb(236, 214, 190)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        val file = File(app.cacheDir, name)
        // The format defaults to JPEG at quality 95; the PNG case keeps a second decode path in
        // the import.
        file.outputStream().use { bitmap.compress(format, 95, it) }
        return Uri.fromFile(file)
    }

    /** Robolectric's default decoder makes a blank bitmap of any bytes, so the unreadable entry is a file that is gone. */
    private fun missing(): Uri = Uri.fromFile(File(app.cacheDir, "gone.jpg"))

    /**
     * With inJustDecodeBounds only the header is read and no pixels are decoded; the result is the
     * larger of the two dimensions.
     */
    private fun longEdge(path: String): Int {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        return maxOf(bounds.outWidth, bounds.outHeight)
    }

    @Test
    fun builtInScenesLoadAndAMissingFileIsReported() {
        val screen = Screen()
        val vm = screen.viewModel
        screen.waitUntil("the default scene") { vm.ui.value.image != null }
        // The built-in scenes come in this fixed order, and the first one is the default.
        assertEquals(listOf("builtin:vigil", "builtin:rain", "builtin:dunes"), vm.ui.value.scenes.map { it.id })
        assertNotNull(vm.ui.value.glassBackdrop)
        assertNull(vm.ui.value.loadError)
        val repository = SceneRepository(app)
        // assetPath chooses the portrait or the landscape file by its boolean.
        assertEquals("scenes/rain_port.webp", repository.assetPath(vm.ui.value.scenes[1], true))
        assertEquals("scenes/rain_land.webp", repository.assetPath(vm.ui.value.scenes[1], false))

        // A user scene whose file does not exist must end loading with the read-failure message,
        // no image, and that message visible on screen.
        vm.selectScene(SceneItem("user:gone", "不见了", "我的图片", SceneKind.USER, filePath = File(app.filesDir, "gone.jpg").path))
        screen.waitUntil("the load to fail") { !vm.ui.value.loading }
        assertEquals("图片读取失败，请重新选择", vm.ui.value.loadError)
        assertNull(vm.ui.value.image)
        assertTrue(screen.shows("图片读取失败，请重新选择"))
    }

    @Test
    fun importedPhotosAreSavedListedAndTheFirstSelected() {
        val screen = Screen()
        val vm = screen.viewModel
        screen.click("场景")
        // 600 ms of simulated time pass after opening the scenes panel, before its import button
        // is clicked.
        screen.advance(600)
        screen.click("导入照片")
        val picker = shadowOf(screen.activity).nextStartedActivityForResult
        // The picker is the system photo picker, and it is capped at 12 picks.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
        assertEquals(12, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        // Three picks: a 3000x1200 JPEG, a 640x480 PNG and a missing file. Only the first two can
        // be read.
        val picked = ClipData.newRawUri(null, photo("wide.jpg", 3000, 1200))
        picked.addItem(ClipData.Item(photo("small.png", 640, 480, Bitmap.CompressFormat.PNG)))
        picked.addItem(ClipData.Item(missing()))
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        screen.waitUntil("the import") { vm.ui.value.message != null }
        // The message counts only the two photos that imported, and the missing file is skipped
        // without failing the batch.
        assertEquals("已添加 2 张图片", vm.ui.value.message)
        val users = vm.ui.value.scenes.filter { it.isUser }
        assertEquals(2, users.size)
        users.forEach { scene ->
            assertTrue(scene.filePath!!.startsWith(File(app.filesDir, "scenes").path))
            assertTrue(scene.filePath!!.endsWith(".jpg"))
            assertTrue(longEdge(scene.filePath!!) in 1..2560)
        }
        // The first imported photo becomes the selected scene, both in the ui state and in the
        // persisted settings.
        assertEquals(users[0].id, vm.ui.value.selectedScene?.id)
        assertEquals(users[0].id, vm.settings.value.selectedSceneId)
        // The user scene list is persisted as JSON under luma.scenes/user_scenes, in the same
        // order as on screen.
        val stored = JSONArray(app.getSharedPreferences("luma.scenes", 0).getString("user_scenes", null))
        assertEquals(users.map { it.id }, (0 until stored.length()).map { stored.getJSONObject(it).getString("id") })

        // A batch with nothing readable gives the failure message and leaves the earlier two
        // scenes untouched.
        vm.importUris(listOf(missing()))
        screen.waitUntil("the failed import") { vm.ui.value.message == "没有导入成功，请检查图片格式" }
        assertEquals(2, vm.ui.value.scenes.count { it.isUser })
    }

    @Test
    fun aSharedImageIsImportedOnce() {
        val intent = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("shared.jpg", 800, 600))
        val screen = Screen(intent)
        val vm = screen.viewModel
        screen.waitUntil("the import") { vm.ui.value.message != null }
        assertEquals("已添加 1 张图片", vm.ui.value.message)
        // Redelivering the same share intent must not import it again; 300 ms of real time gives
        // any background import a chance to show up.
        screen.controller.newIntent(screen.activity.intent)
        screen.idle(300)
        assertEquals(1, vm.ui.value.scenes.count { it.isUser })
    }

    @Test
    fun depthLayersAreCachedReusedAndRedone() {
        val screen = Screen()
        val vm = screen.viewModel
        vm.importUris(listOf(photo("figure.jpg", 400, 300)))
        screen.waitUntil("the import") { vm.ui.value.selectedScene?.isUser == true }
        val scene = vm.ui.value.selectedScene!!
        screen.waitUntil("the depth analysis", 90) { vm.ui.value.depthReady }
        val key = vm.depthKey(scene, vm.ui.value.portrait)
        // For a user scene the depth key is just its id; built-in keys carry an '@' suffix, as the
        // settings panel test shows.
        assertEquals(scene.id, key)
        // A finished analysis writes all four files: foreground, background, mask and metadata.
        listOf(DepthStore.foregroundFile(app, key), DepthStore.backgroundFile(app, key), DepthStore.maskFile(app, key), DepthStore.metaFile(app, key))
            .forEach { assertTrue(it.path, it.isFile) }
        val first = vm.ui.value.depthMeta!!
        assertEquals(400, first.sourceWidth)
        assertNotNull(vm.ui.value.foreground)

        // Reselecting the scene must reuse the cache: depth turns ready without loading, and
        // analyzedAt is unchanged.
        screen.advance(2_000)
        vm.selectScene(scene)
        screen.waitUntil("the reload") { !vm.ui.value.loading }
        assertTrue(vm.ui.value.depthReady)
        assertFalse(vm.ui.value.depthLoading)
        assertEquals(first.analyzedAt, vm.ui.value.depthMeta!!.analyzedAt)

        val meta = DepthStore.metaFile(app, key)
        // A sourceWidth that no longer matches the 400-wide image makes the cache stale. The next
        // selection analyses again and rewrites the metadata with 400.
        meta.writeText(JSONObject(meta.readText()).put("sourceWidth", 999).toString())
        screen.advance(2_000)
        vm.selectScene(scene)
        screen.waitUntil("the new analysis", 90) { vm.ui.value.depthReady }
        val redone = vm.ui.value.depthMeta!!
        assertNotEquals(first.analyzedAt, redone.analyzedAt)
        assertEquals(400, JSONObject(meta.readText()).getInt("sourceWidth"))

        screen.advance(2_000)
        // The first reanalysis is cancelled by the second, so only one result lands, and no
        // message is left behind.
        vm.reanalyzeDepth()
        // The second request cancels the first analysis, which reports nothing.
        vm.reanalyzeDepth()
        assertTrue(vm.ui.value.depthLoading)
        screen.waitUntil("the analysis", 90) { vm.ui.value.depthReady }
        screen.idle(300)
        assertNull(vm.ui.value.message)
        assertNotEquals(redone.analyzedAt, vm.ui.value.depthMeta!!.analyzedAt)
    }
}
