package com.example.androidemptyproject.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

/**
 * 把相册选取或相机拍摄的图片复制进应用私有目录（filesDir/plant_images），
 * 这样原图被删或读取授权过期后，植物头像与日记配图仍能显示。
 */
object PlantImageStorage {
    private const val IMAGE_DIR = "plant_images"

    /**
     * Copies the image behind [uri] to a new file and returns that file's URI string, or null when
     * the source cannot be opened or the copy fails.
     */
    fun persistImage(context: Context, uri: Uri): String? = try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val dir = File(context.filesDir, IMAGE_DIR).apply { mkdirs() }
            val file = File.createTempFile("plant_", ".jpg", dir)
            file.outputStream().use { output -> input.copyTo(output) }
            Uri.fromFile(file).toString()
        }
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }
}
