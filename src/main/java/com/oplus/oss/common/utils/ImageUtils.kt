/*
 * Bitmap helpers that shrink a bitmap to a byte budget and decode image bytes upright using their
 * EXIF orientation. decodeBitmapWithExif reads the rotation through getExifRotation, decodes, then
 * turns the image with rotateBitmap.
 */
package com.oplus.oss.common.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.sqrt

/**
 * Image processing utils
 */
object ImageUtils {
    private const val TAG = "ImageUtils"

    @JvmStatic
    fun compressBitmap(bitmap: Bitmap?, maxMemorySize: Int): Bitmap? {
        if (bitmap == null || bitmap.isRecycled) return null

        val bytes = bitmap.byteCount
        // A bitmap already within budget is returned as is, not copied.
        if (bytes <= maxMemorySize) return bitmap

        val bytesPerPixel = getBytesPerPixel(bitmap.config ?: Bitmap.Config.ARGB_8888)
        val targetPixelCount = maxMemorySize / bytesPerPixel
        val originalPixelCount = bitmap.width * bitmap.height

        // The square root is needed because the scale applies to both axes: ARGB_8888 at 2000x1500
        // is 12,000,000 bytes; a budget of 3,000,000 gives 750,000 target pixels, and sqrt(0.25) =
        // 0.5 yields 1000x750.
        val scale = sqrt(targetPixelCount.toFloat() / originalPixelCount)

        return try {
            val matrix = Matrix().apply { postScale(scale, scale) }
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: OutOfMemoryError) {
            DmpLog.error(TAG, "compress bitmap error:${e.message}")
            null
        }
    }


    @JvmStatic
    @Throws(IOException::class)
    fun decodeBitmapWithExif(data: ByteArray): Bitmap? {
        val inputStream = ByteArrayInputStream(data)
        var rotation = 0
        // EXIF is read from its own stream over the array, so decoding below still starts at byte
        // 0.
        inputStream.use { rotation = getExifRotation(it) }
        var bitmap: Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)
        // With no rotation the decoded result is returned as is, which may be null.
        if (rotation != 0) {
            bitmap = rotateBitmap(bitmap!!, rotation)
        }
        return bitmap
    }

    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap {
        if (rotation == 0) return bitmap
        val matrix = Matrix()
        matrix.preRotate(rotation.toFloat())
        // createBitmap shifts the rotated result into positive bounds, so 90 or 270 degrees swaps
        // width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getExifRotation(input: InputStream): Int {
        val exif = ExifInterface(input)
        if (exif.hasAttribute(ExifInterface.TAG_ORIENTATION)) {
            // rotationDegrees turns the orientation tag into 0, 90, 180 or 270.
            val rotation = exif.rotationDegrees
            DmpLog.debug(TAG, "get exif rotation $rotation")
            return rotation
        } else {
            DmpLog.debug(TAG, "image has no exif rotation")
            return 0
        }
    }

    @JvmStatic
    private fun getBytesPerPixel(config: Bitmap.Config): Int {
        return when (config) {
            Bitmap.Config.ALPHA_8 -> 1
            Bitmap.Config.RGB_565, Bitmap.Config.ARGB_4444 -> 2
            // The else branch gives 4 to ARGB_8888 and to any config not listed.
            Bitmap.Config.RGBA_F16 -> 8
            else -> 4
        }
    }
}
