/*
 * Fills in the text of image attachments on notes. It first asks the notes content provider to
 * grant access to every attachment URI, then decodes each URI into a bitmap. For each readable
 * image it tries to restore previously indexed text and falls back to ImageProcessor only when
 * nothing is restored. It then revokes access. The provider authority used for both calls depends
 * on region and brand.
 */
package com.oplus.oss.bussiness.note

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import com.oplus.oss.backup.IndexRestoreFactory
import com.oplus.oss.common.utils.BrandUtils
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.image.ImageProcessor
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.storageengine.item.NoteAttachmentData
import java.io.IOException

object NoteImageHelper {

    private const val TAG = "NoteImageOcrExtractor"

    /**
     * 授予URI权限
     *
     * @param uriList
     * @param revokePermission
     * @return
     */
    fun grantFileUriPermission(uriList: List<String?>, revokePermission: Boolean): Bundle? {
        val extras = Bundle().apply {
            putStringArrayList("file_uri_list", ArrayList(uriList))
            putBoolean("revoke_permission", revokePermission)
        }
        var result: Bundle? = null
        // runCatching swallows any provider exception, so result stays null and callers get null
        // instead of a throw.
        runCatching {
            result = ContextUtils.getContext().contentResolver.call(
                getProviderAuthority(), "grant_file_uri_permission",
                null, extras
            )
        }.onFailure {
            DmpLog.error(
                TAG,
                "apply note file uri permission error"
            )
        }
        // Logs the size of success_file_uri_list, or null when the call failed or returned
        // nothing.
        DmpLog.info(
            TAG,
            "grant note permission size = ${
                result?.getStringArrayList(
                    "success_file_uri_list"
                )?.size
            }"
        )
        return result
    }

    /**
     * 将图片Uri转为Bitmap
     * @param uri Uri
     * @return Bitmap?
     */
    fun decodeBitmapFromUri(uri: Uri): Bitmap? {
        return try {
            // A null stream makes the method return null without an exception, and use closes the
            // stream after decoding.
            ContextUtils.getContext().contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            }
        } catch (e: Exception) {
            DmpLog.error(TAG, "extract bitmap from uri error, ${e.message}")
            null
        }
    }

    /**
     * 根据机型获取便签的authority
     * @return String
     */
    fun getProviderAuthority(): String {
        val region = OSSConfig.getInstance().region
        val brand = BrandUtils.getBrand()
        // Only export region together with the OnePlus brand selects this authority; export with
        // another brand, or OnePlus outside export, gets the coloros one.
        if ("export" == region && brand == "OnePlus") {
            return "com.oneplus.note.notesprovider"
        }
        return "com.coloros.note.notesprovider"
    }

    /**
     * 提取便签附件的图片文本
     *
     * @param noteDataList List<NoteAttachmentData>
     */
    @Throws(IOException::class)
    fun processNoteImages(osType: Int, noteDataList: List<NoteAttachmentData>) {
        val processor = ImageProcessor()
        val uriList = noteDataList.map { it.fileUri }

        // The grant result is ignored, so processing continues even if granting failed; URIs that
        // stay unreadable decode to null and are skipped.
        grantFileUriPermission(uriList, false)

        try {
        noteDataList.forEach { data ->
            // bitmap 未读取到
            val bitmap = decodeBitmapFromUri(Uri.parse(data.fileUri)) ?: return@forEach
            val attachmentId = data.extras?.getString("attachment_id")
            // A restore instance is built for each attachment from the osType resource; a null
            // instance gives null text, which leads to recognition.
            val restore = IndexRestoreFactory.getInstance().create(
                ConfigManager.getInstance()
                    .getResource(osType)
            )
            val restoredText = restore?.restoreAsset(attachmentId)
            data.imageOcr = restoredText
            // 未恢复到已有文本时，重新识别图片
            if (data.imageOcr == null) {
                data.imageOcr = processor.processImage(
                    bitmap,
                    data.localId
                ).text
            }
        }
        } finally {
            // Revoking in finally releases access even when decoding or recognition throws.
            grantFileUriPermission(uriList, true)
        }
    }

}
