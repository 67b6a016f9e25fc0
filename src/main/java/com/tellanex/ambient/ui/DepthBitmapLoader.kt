/*
 * Decodes an image file into a Compose ImageBitmap on the IO dispatcher, off the caller's thread;
 * null when BitmapFactory cannot decode it.
 */
package com.tellanex.ambient.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun loadDepthBitmap(file: File): ImageBitmap? = withContext(Dispatchers.IO) {
    BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
}
