/*
 * Saves and deletes PNG images in app-private storage. getDocImageFile turns a logical path into
 * the directory filesDir/images/<MD5 hex of the path>, and both saving and clearing go through it.
 * saveOcrBitmap rejects bitmaps that are too small, shrinks the rest to a memory budget with
 * ImageUtils.compressBitmap, then writes them with saveBitmap. The delete methods remove single
 * files by file URI or by absolute path, while clearDocImages removes the whole ImageDocument
 * tree.
 */
package com.oplus.oss.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toFile
import com.oplus.oss.config.ConfigManager
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.Comparator
import java.util.function.Consumer
import org.apache.commons.codec.digest.DigestUtils

object DocumentImageStorage {

    private const val TAG = "DocumentImageStorage"
    private const val DOC_IMAGE_PATH = "ImageDocument"

    @JvmStatic
    fun getDocImageFile(context: Context, filePath: String): File {
        // MD5 hex gives a fixed 32-character, filesystem-safe name, and the same path always maps
        // to the same directory.
        val md5: String = DigestUtils.md5Hex(filePath)
        return File(File(context.filesDir, "images"), md5)
    }

    @JvmStatic
    fun saveOcrBitmap(srcBitmap: Bitmap): String? {
        val minWidth = ConfigManager.getInstance().ocrConfig.getOcrImageMinWidth()
        val minHeight = ConfigManager.getInstance().ocrConfig.getOcrImageMinHeight()
        // Failing either minimum rejects the bitmap, and null tells the caller nothing was saved.
        if (srcBitmap.width < minWidth || srcBitmap.height < minHeight) {
            return null
        }
        val compressedBitmap = ImageUtils.compressBitmap(srcBitmap,
            ConfigManager.getInstance().ocrConfig.getMaxImageMemorySize())
            ?: return null
        val resourceID = ConfigManager.getInstance().getResourceId("file")
        return saveBitmap(DOC_IMAGE_PATH, "png", compressedBitmap, System.currentTimeMillis(), resourceID)
    }

    @JvmStatic
    fun saveBitmap(filePath: String, extension: String, bitmap: Bitmap,
                   timestamp: Long, resourceID: Int): String? {
        // Without a context nothing is written and null is returned.
        val context = ContextUtils.getContext() ?: return null
        val dir: File = getDocImageFile(context, filePath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // For example, resourceID 3 and timestamp 12345 give "image_3_12345.png"; two saves in the
        // same millisecond for the same resource write to one file.
        val file = File(dir, "image_${resourceID}_$timestamp.$extension")
        // The data is always PNG whatever the extension says, and PNG ignores the quality value.
        file.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        return file.absolutePath
    }

    @JvmStatic
    fun deleteSavedDocImagesWithUri(uris: List<Uri>) {
        for (uri in uris) {
            DmpLog.debug(TAG, "deleteSavedDocImagesWithUri uri = $uri")
            // toFile() throws for a non-file scheme. The file is removed right away.
            uri.toFile().delete()
        }
    }

    @JvmStatic
    fun deleteSavedDocImagesWithPath(paths: MutableList<String>) {
        for (imagePath in paths) {
            val file = File(imagePath)
            // Paths that do not exist are skipped; the result of delete is only logged.
            if (file.exists()) {
                DmpLog.debug(TAG, "deleteSavedDocImagesWithPath path = $imagePath , deleted = ${file.delete()}")
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun clearDocImages() {
        // Unlike saveBitmap, a missing context throws here instead of returning.
        val context: Context = ContextUtils.getContext()!!
        val docImage: File = getDocImageFile(context, DOC_IMAGE_PATH)
        if (docImage.exists()) {
            // Children are deleted before their parent directories
            Files.walk(docImage.toPath()).use { stream -> stream
                .sorted(Comparator.reverseOrder())
                .forEach(Consumer { path ->
                    try {
                        // A failure is printed and the walk continues, so a child that could not
                        // be deleted also makes its parent's deletion fail as not empty.
                        Files.delete(path)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                })
            }
        }
    }
}
