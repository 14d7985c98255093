/*
 * Shares or views a single image identified by a media-store id. Both actions build the same
 * content URI by appending the "cur-media-id" extra to the external images URI. Sharing goes
 * straight to the chooser. Viewing first resolves the file path through the media store and
 * refuses to launch if the file is gone or lies under a ".trashed" path. Viewing prefers one of
 * two gallery packages in a fixed order and otherwise leaves the intent open to any app.
 */
package com.oplus.oss.route

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.os.bundleOf

import com.oplus.oss.R
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.PackageUtils

import java.io.File

object GalleryRoute : IRoute {



    private fun shareImage(data: Bundle) {
        Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(
                Intent.EXTRA_STREAM,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(data.getString("cur-media-id")).build()
            )
        }.let { startChooser(it, data) }
    }

    private fun viewImage(data: Bundle) {
        val id = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
            .appendPath(data.getString("cur-media-id")).build()
        val path = getRealPathFromUri(ContextUtils.getContext(), id)
        // A blank path covers both a failed query and a row without a DATA value. In every
        // rejected case a toast is posted to the main thread and nothing is launched.
        if (path.isNullOrBlank() || !File(path).exists() || path.contains(".trashed")) {
            Handler(Looper.getMainLooper()).post {
                showImageDeletedToast()
            }
            return
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
                .apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putExtra("media-from", data.getString("media-from"))
                    putStringArrayListExtra(
                        "order-media-id-list",
                        data.getStringArrayList("order-media-id-list")
                    )
                    putExtra("enable_thumbLine_preview", true)
                    setDataAndType(id, "*/*")
                }
            // The first enabled package wins. If neither is enabled, no package is set and the
            // resolver may pick any viewer.
            if (PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.oneplus.gallery")) {
                intent.setPackage("com.oneplus.gallery")
            } else if (PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.coloros.gallery3d")) {
                intent.setPackage("com.coloros.gallery3d")
            }
            intent.putExtra("key_view_gallery_exit_alpha_disable", true)
            routeInternal(intent, data)
        }
    }

    private fun showImageDeletedToast() = Toast.makeText(ContextUtils.getContext(), R.string.image_deleted, Toast.LENGTH_SHORT).show()

    override fun startChooser(intent: Intent, extras: Bundle) =
        super.startChooser(intent, extras)

    override fun routeInternal(intent: Intent, extras: Bundle) =
        super.routeInternal(intent, extras)

    override fun showFallback() = super.showFallback()

    override val noAppMessage
        get() = super.noAppMessage

    private fun getRealPathFromUri(context: Context, uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)

        try {
            context.contentResolver
                .query(uri, projection, null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // The return sits inside the inline use block, so it leaves the function
                        // and the cursor is still closed. An empty cursor falls through to null.
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                    }
                }
        } catch (tr: Throwable) {
            // Any Throwable from the query, including a missing column, is logged and turned into
            // a null path.
            DmpLog.errorWithThrowable("IRoute.GalleryRoute", "getRealPathFromURI.", tr)
        }
        return null
    }

    /**
     *
     * @param extras include ["media-from"], ["cur-media-id"], ["order-media-id-list"]
     * media-from: String: source of the media
     * cur-media-id: String: id of media
     * order-media-id-list: StringArray: list of media id, media id list of current media's list
     */
    fun route(extras: Bundle) {
        if (extras.getString("ROUTE_TYPE") == "share") {
            shareImage(extras)
        } else {
            viewImage(extras)
        }
    }

    fun routeResult(from: String?, result: Map<String, Any>, isOpenWindowingMode: Boolean) {
        // A null "from" becomes the string "null", and a missing "media_id" likewise becomes
        // "null" in both the id and the one-element order list. No "ROUTE_TYPE" is set, so this
        // always views.
        val data = bundleOf(
            "media-from" to from.toString(),
            "cur-media-id" to result["media_id"].toString(),
            "order-media-id-list" to arrayListOf(result["media_id"].toString()),
            "windowing_mode" to isOpenWindowingMode
        )
        route(data)
    }
}
