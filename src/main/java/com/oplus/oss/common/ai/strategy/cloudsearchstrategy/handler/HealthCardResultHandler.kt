/*
 * Turns each health-card JSON object from a cloud search into a result map whose images the
 * calling app can read. For each element, the image URL is drawn into a pair of bitmaps. Each
 * bitmap is saved to a temp file and exposed through this app's FileProvider, with read access
 * granted to the caller. The resulting URIs, the resource, the deeplink and the raw JSON go into
 * the map. A null or empty array yields an empty list, never null.
 */
package com.oplus.oss.common.ai.strategy.cloudsearchstrategy.handler

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.gson.JsonArray
import com.heytap.health.health.bitmap.HeathBitmapDrawer
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpTempFiles
import java.io.File

class HealthCardResultHandler : CloudResultHandler {

    companion object {}

    override fun handle(
        callPackage: String?, resource: String, cloudResultArray: JsonArray?
    ): List<Map<String, Any?>> {
        val cloudResultList: MutableList<Map<String, Any?>> = ArrayList()
        cloudResultArray?.forEach { cloudResultArrayElem ->
            val cloudResultObject: MutableMap<String, Any?> = LinkedHashMap()
            val resultObj = cloudResultArrayElem.asJsonObject

            // A missing or non-primitive "image" field gives a null URL, which is still passed to
            // the drawer.
            val imageUrl = resultObj["image"]?.takeIf { it.isJsonPrimitive }?.asString
            val bitmapPair = HeathBitmapDrawer.drawHealthBitmap(imageUrl)
            val value = bitmapPair?.first
            val value2 = bitmapPair?.second
            val lightUri = createShareUri(callPackage, value)
            val darkUri = createShareUri(callPackage, value2)

            lightUri?.let { // 没有深色图时使用浅色图
                cloudResultObject["imageUri"] = it.toString()
                cloudResultObject["darkImageUrl"] = it.toString()
            }
            // Runs after the light URI is written, so a dark image, when there is one, replaces
            // the light fallback.
            darkUri?.let { cloudResultObject["darkImageUrl"] = it.toString() }

            cloudResultObject["resource"] = resource
            cloudResultObject["deeplink"] = resultObj["deeplink"]?.asString ?: ""
            // The whole source object is kept as JSON text, so the caller gets every field and not
            // only the ones picked out above.
            cloudResultObject["healthContent"] = resultObj.toString()
            cloudResultList.add(cloudResultObject)
        }
        return cloudResultList
    }

    fun createShareUri(callPackage: String?, bitmap: Bitmap?): Uri? {
        val context = ContextUtils.getContext()
        var imagePath: Uri? = null
        // Yields null when saving fails or returns an empty path; the authority is this app's
        // package name followed by ".fileprovider".
        DmpTempFiles.saveBitmap(bitmap)?.takeIf { it.isNotEmpty() }?.let { saveImagePath ->
            imagePath = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider", File(saveImagePath)
            )
        }
        // Read access is granted to the calling package only when a URI was created, so that
        // package can open the saved image.
        imagePath?.let {
            context.grantUriPermission(
                callPackage, it, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        return imagePath
    }
}
