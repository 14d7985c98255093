/*
 * Writes bitmaps as PNG files under a dmpTempFile folder in the context's files directory and
 * later wipes that folder. saveBitmap returns the absolute path of the new file. clearTempDir
 * deletes the folder and everything inside it, using deleteQuietly so one failed delete does not
 * stop the rest.
 */
package com.oplus.oss.common.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

object DmpTempFiles {
    private const val TMP_FILE_DIR = "dmpTempFile"

    @JvmStatic
    fun saveBitmap(bitmap: Bitmap?): String? {
        // Returns null for a null bitmap, a missing context, or when the file cannot be opened for
        // writing.
        if (bitmap == null) return null
        val context = ContextUtils.getContext() ?: return null
        val parent = File(context.filesDir, TMP_FILE_DIR)
        if (!parent.exists()) {
            parent.mkdirs()
        }
        // Named image_<current millis>.png inside the temp folder.
        val file = File(parent, "image_" + System.currentTimeMillis() + ".png")
        try {
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
        } catch (e: FileNotFoundException) {
            return null
        }
        return file.absolutePath
    }

    @JvmStatic
    fun clearTempDir() {
        val tempFile = File(ContextUtils.getContext().filesDir, TMP_FILE_DIR)
        if (tempFile.exists()) {
            Files.walk(tempFile.toPath()).use { stream ->
                stream
                    .sorted(Comparator.reverseOrder())
                    .forEach { path: Path ->
                        deleteQuietly(
                            path,
                        )
                    }
            }
        }
    }

    private fun deleteQuietly(path: Path) {
        try {
            Files.delete(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
