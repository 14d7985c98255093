/*
 * Copies each valid metainfo document's screenshot or attachment image into local thumbnail
 * storage and records it in the thumbnail table, in batches. doGetThumbnail first purges invalid
 * thumbnails and then loops. In each pass, getOriginThumbnailRecords fills thumbnailMap with
 * docID-to-URI pairs past the last seen docID and returns the new cursor. doAIMemoryThumbnailWork
 * then decodes each URI, saves a PNG and inserts its file URI. Around each batch,
 * callFileUriPermission asks an external provider to grant and then revoke access to the batch's
 * URIs, with each provider call bounded by a timeout; thumbnailMap is shared worker state, cleared
 * at the start of every batch.
 */
package com.oplus.oss.bussiness.aimemory.work

import android.annotation.SuppressLint
import android.content.ContentProviderClient
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.RemoteException
import android.text.TextUtils
import androidx.work.WorkerParameters
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory
import com.oplus.oss.bussiness.general.work.ExternalGeneralOneTimeWorker
import com.oplus.oss.bussiness.general.work.VectorizeAbstractWork
import com.oplus.oss.bussiness.thumbnail.ThumbnailWorker
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DocumentImageStorage
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.ThumbnailTableAdapter
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class AIMemoryOneTimeWorker(context: Context, workerParams: WorkerParameters) :
    ExternalGeneralOneTimeWorker(context, workerParams) {

    /**
     * Holds only the current batch, mapping docID to the image URI string chosen for it;
     * LinkedHashMap keeps the ascending docID order the query returns.
     */
    private var thumbnailMap: MutableMap<Int, String> = LinkedHashMap()

    private val prefs by lazy { ScopedPrefs(mResourceId) }

    override fun doGetThumbnail(): Boolean {
        DmpLog.info(TAG, "doGetThumbnail work for [$mResource]")
        // The value -1 starts the scan before any docID, because the query selects only docID
        // greater than this cursor.
        var startDocId = -1
        // A resource id of -1 returns true without touching the database or the thumbnail table.
        if (mResourceId == -1) {
            DmpLog.info(TAG, "current resource [$mResource] is never enabled")
            return true
        }
        // 清理无效缩略图
        cleanupInvalidThumbnails()
        var hasNext = true
        try {
            do {
                thumbnailMap.clear()
                val previousDocId = startDocId
                // Returns the largest docID in the batch, or the cursor unchanged when the query
                // returned no rows; for example, cursor 120 with rows 121 to 150 returns 150, and
                // the next batch starts after 150.
                startDocId = getOriginThumbnailRecords(startDocId, VectorizeAbstractWork.recordBatchSize)
                // The run ends once a batch yields no rows.
                if (startDocId == previousDocId) {
                    DmpLog.debug(TAG, "No data need do transform for [$mResource]")
                    mFinished = true
                    return true
                }
                // Runs even when no row had a usable URI; such rows still advance the cursor, and
                // the empty map is skipped inside.
                doAIMemoryThumbnailWork()
                // A moreBatch of 0 lets the loop continue, while any other value ends it after
                // this batch; 2 also cancels all WorkManager work and records a tracking event.
                val moreBatch: Int = mWork.canExecMoreBatch(mResource, mMethod)
                if (2 == moreBatch) {
                    WorkManagerFactory.cancelAllWork()
                    BuriedManager.getInstance()
                        .addWorkStatus(id, "status:do end, battery more cancel work,  doGetThumbnail for [" + mResource + "]")
                }
                DmpLog.debug(TAG, "doGetThumbnail work moreBatch $moreBatch")
                if (0 != moreBatch) {
                    mFinished = true
                    hasNext = false
                }
            } while (!mFinished && hasNext)
            // Returning true covers both a finished scan and an early stop requested by
            // canExecMoreBatch.
            return true
        } catch (e: Exception) {
            DmpLog.error(TAG, "doGetThumbnail for [$mResource] failed, exception:  $e")
            return false
        }
    }

    @SuppressLint("Range")
    private fun getOriginThumbnailRecords(startDocId: Int, limit: Int): Int {
        // Column names get the "Com" suffix, so the query reads screenshotCom and
        // attachmentsPathsCom.
        val screenshot = appendSuffix(SCREENSHOT_URI)
        val attachmentsPaths = appendSuffix(ATTACHMENTS_PATHS)
        // Selects valid documents past the cursor that have no valid thumbnail row, lowest docID
        // first, at most limit rows; the cursor and the limit are inlined as integers into the SQL
        // text.
        val sql = """
            SELECT 
                m.docID, 
                m.$screenshot,
                m.$attachmentsPaths
            FROM 
                metainfo m
            WHERE
                m.valid = 1
                AND m.docID > $startDocId
                AND NOT EXISTS (
                SELECT 1 
                FROM thumbnail t
                WHERE t.docId = m.docID
                AND t.valid = 1
                )
            ORDER BY 
                m.docID ASC 
            LIMIT $limit
        """

        var maxDocId = startDocId
        DatabaseManager.getInstance().queryMetaByName(mResourceId, sql)?.use { cursor ->
            while (cursor.moveToNext()) {
                val docId = cursor.getInt(cursor.getColumnIndex("docID"))
                val screenshotStr = cursor.getString(cursor.getColumnIndex(screenshot))
                val attachmentsPathsStr = cursor.getString(cursor.getColumnIndex(attachmentsPaths))
                DmpLog.debug(TAG, "screenshot = $screenshotStr, attachmentsPaths= $attachmentsPathsStr")

                // A screenshot wins over attachments; a row with neither gets no map entry but
                // still moves maxDocId forward, so it is not selected again in this run.
                if (!TextUtils.isEmpty(screenshotStr)) {
                    thumbnailMap[docId] = screenshotStr
                } else if (!TextUtils.isEmpty(attachmentsPathsStr)) {
                    thumbnailMap[docId] = attachmentsPathsStr
                }

                // Rows arrive in ascending order, but the comparison keeps the maximum correct
                // regardless of order.
                if (docId > maxDocId) {
                    maxDocId = docId
                }
            }
        }
        DmpLog.debug(TAG, "thumbnailMap: $thumbnailMap")
        return maxDocId
    }

    /**
     * 清理 DMP 中的无效缩略图数据
     */
    private fun cleanupInvalidThumbnails() {
        try {
            // The purge is done by fullDelete on a ThumbnailWorker for this resource; failures are
            // logged and swallowed so the batch loop still runs.
            val thumbnailWorker: ThumbnailWorker = ThumbnailWorker(mResourceId, workLimit, null)
            thumbnailWorker.fullDelete()
            DmpLog.debug(TAG, "cleanupInvalidThumbnails completed for [$mResource]")
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "cleanupInvalidThumbnails failed for [$mResource]", e)
        }
    }

    private fun doAIMemoryThumbnailWork() {
        if (thumbnailMap.isNullOrEmpty()) {
            DmpLog.report(TAG, "thumbnailMap is null")
            return
        }
        // The same URI list is sent for the grant before the loop and for the revoke after it.
        val uriList = thumbnailMap.values.toList()
        callFileUriPermission(uriList, false)
        for ((docId, uriStr) in thumbnailMap) {
            if (!uriStr.isNullOrEmpty()) {
                val oldUri = Uri.parse(uriStr)
                // A URI that cannot be opened or decoded, or a failed save, skips just that docID;
                // it stays without a thumbnail in this batch.
                val bitmap: Bitmap = decodeFromUri(oldUri) ?: continue
                val imagePath: String =
                    DocumentImageStorage.saveBitmap("thumbnail", "png", bitmap, docId.toLong(), mResourceId) ?: continue
                // The bitmap is recycled only after saveBitmap has written it.
                bitmap.recycle()
                val newUri = Uri.fromFile(File(imagePath))
                DmpLog.debug(TAG, "docId = $docId, old screenshot uri = $uriStr, new dmp uri = $newUri")
                // Stores the local file URI of the saved PNG, not the original content URI.
                ThumbnailTableAdapter.insertThumbnail(mResourceId, docId, newUri)
            } else {
                DmpLog.report(TAG, "thumbnailMap value is null docID = $docId")
            }
        }
        callFileUriPermission(uriList, true)
    }

    /**
     * 授予或撤销AI memory文件的URI权限
     */
    @Suppress("ANDROID_CONTENT_PROVIDER_ACQUIRE_NONEXISTENT_PROVIDER")
    private fun callFileUriPermission(uriList: List<String>, removePermission: Boolean): Bundle? {
        // The Bundle carries the URI strings and the grant or revoke flag under fixed keys for the
        // provider's grantPermission call.
        val uriListBundle = Bundle()
        uriListBundle.putStringArrayList(KEY_URI_LIST, ArrayList(uriList))
        uriListBundle.putBoolean(KEY_REMOVE_PERMISSION, removePermission)
        val context = ContextUtils.getContext()
        var result: Bundle? = null
        var permissionClient: ContentProviderClient? = null
        if (context == null) {
            DmpLog.error(TAG, "apply aimemory file uri permission error: context is null")
            return null
        }
        val resolver = context.contentResolver
        if (resolver == null) {
            DmpLog.error(TAG, "apply aimemory file uri permission error: ContentResolver is null")
            return null
        }
        try {
            // An unstable client is acquired by authority name; a null client means the provider
            // is not available, and the method returns null.
            permissionClient = resolver.acquireUnstableContentProviderClient(AI_MEMORY_GRANT_PERMISSION_URI)
            if (permissionClient == null) {
                DmpLog.error(TAG, "apply aimemory file uri permission error: ContentProviderClient is null")
                return null
            }
            val t = System.currentTimeMillis()
            result = getAIMemoryGetPicPermissionResult(permissionClient, uriListBundle)
            DmpLog.debug(TAG, "grant aimemory permission cost time = ${System.currentTimeMillis() - t}")
            DmpLog.info(TAG, "grant aimemory permission size = $result")
        } catch (e: DeadObjectException) {
            DmpLog.errorWithThrowable(TAG, "apply aimemory file uri permission error: provider is dead", e)
        } catch (e: RemoteException) {
            DmpLog.errorWithThrowable(TAG, "apply aimemory file uri permission error: remote exception", e)
        } catch (e: Exception) {
            DmpLog.error(TAG, "apply aimemory file uri permission error: ${DmpLog.formatThrowable(e)}")
        } finally {
            permissionClient?.close()
        }
        return result
    }

    /**
     * 在超时时间内调用 provider 授权，超时返回 null
     */
    private fun getAIMemoryGetPicPermissionResult(
        contentProviderClient: ContentProviderClient,
        extras: Bundle,
    ): Bundle? = runBlocking {
        // The remote call runs on the IO dispatcher in its own scope, so runBlocking can wait on
        // it with a deadline.
        val deferred = CoroutineScope(Dispatchers.IO).async {
            contentProviderClient.call(GRANT_FILE_URI_PERMISSION, null, extras)
        }
        // If the provider has not answered within PERMISSION_TIMEOUT_MS, the result is null.
        withTimeoutOrNull(PERMISSION_TIMEOUT_MS) {
            deferred.await()
        } ?: run {
            DmpLog.error(TAG, "getAIMemoryGetPicPermissionResult timeout")
            null
        }
    }

    private fun decodeFromUri(uri: Uri): Bitmap? {
        try {
            // Returns null when the resolver yields no stream or BitmapFactory cannot decode it;
            // use closes the stream after decoding.
            val stream = ContextUtils.getContext().contentResolver.openInputStream(uri)
            return stream?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            DmpLog.error(TAG, "extract bitmap from uri error, " + e.message)
            return null
        }
    }

    private fun appendSuffix(field: String) = field + "Com"

    companion object {
        private const val TAG = "AIMemoryOneTimeWorker"
        private const val SCREENSHOT_URI = "screenshot"
        private const val ATTACHMENTS_PATHS = "attachmentsPaths"
        private const val AI_MEMORY_GRANT_PERMISSION_URI = "com.oplus.aimemory.provider.DataShareProvider"
        private const val GRANT_FILE_URI_PERMISSION = "grantPermission"
        private const val KEY_URI_LIST = "uriList"
        private const val KEY_REMOVE_PERMISSION = "removePermission"

        private const val LAST_DOC_ID = "last_doc_id"
        /**
         * Upper bound for each grant or revoke call, so one batch can wait up to 6000 ms in total
         * on its two calls.
         */
        private const val PERMISSION_TIMEOUT_MS = 3000L
    }
}
