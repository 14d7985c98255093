/*
 * Finds documents that still need thumbnails, loads them one at a time on a dedicated looper
 * thread, and saves each bitmap as a PNG registered in the thumbnail table. A batch mixes regular
 * documents with ids queued by addForcedDocId. Regular documents are read in docID order from a
 * resume point kept in scoped prefs, while queued ids skip the loader cache. Each success posts a
 * message that starts the next document. Failure, a three-second stall, a false moreBatch or the
 * end of the list quits the looper and unblocks fetchThumbnails.
 */
package com.oplus.oss.bussiness.thumbnail

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import com.oplus.oss.bussiness.general.work.VectorizeAbstractWork
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpTempFiles
import com.oplus.oss.common.utils.DocumentImageStorage
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.DatabaseHelper
import com.oplus.oss.enginecore.storageengine.adapter.ThumbnailTableAdapter
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.min

/**
 * Thumbnail Worker
 *
 * @param resId resource id
 * @param workLimit Maximum processing count
 * @param moreBatch More processing
 */
class ThumbnailWorker(
    private val resId: Int,
    private val workLimit: Int,
    private val moreBatch: (() -> Boolean)?,
) {
    companion object {
        private const val TAG = "ThumbnailWorker"
        /**
         * Watchdog length: if a load gives no callback within this time, the batch is stopped; it
         * matches the FileThumbnailLoader timeout.
         */
        private const val DELAY_QUIT_THUMBNAIL_WORK_TIME = 3_000L
        private const val LOAD_THUMBNAIL_COMPLETE = 0
        /**
         * Despite its name, quit() posts this message for every stop reason, and it makes the
         * looper exit.
         */
        private const val LOAD_THUMBNAIL_TIMEOUT = 1

        /**
         * Resume point for regular documents, stored as the last successfully loaded docID plus
         * one.
         */
        private const val PREF_LAST_DOC_ID = "thumbnail_last_doc_id"
        private const val PREF_FORCE_DOC_ID = "thumbnail_force_doc_id"

        /**
         * Appends without checking for duplicates, e.g. "5,9" plus 9 becomes "5,9,9", which
         * getForcedEntries reads back as 5 and 9.
         */
        fun addForcedDocId(resId: Int, docId: Int) {
            val prefs = ScopedPrefs(resId)
            val sb = StringBuilder(prefs.getString(PREF_FORCE_DOC_ID, ""))
            if (sb.isNotEmpty()) {
                sb.append(",")
            }
            sb.append(docId)
            prefs.putValue(PREF_FORCE_DOC_ID, sb.toString())
        }

        @SuppressLint("UseKtx")
        fun grantUriString(context: Context, callerPkg: String, thumbnailUri: String): String {
            return grantUri(context, callerPkg, thumbnailUri, 0)
        }

        @SuppressLint("UseKtx")
        fun grantUri(context: Context, callerPkg: String, thumbnailUri: String, flags: Int): String {
            if (thumbnailUri.isEmpty()) return ""
            return try {
                // A URI already on this app's FileProvider, or any URI when flags equals
                // FLAG_GRANT_READ_URI_PERMISSION, is used as given; otherwise it must be a file
                // URI that the FileProvider can map to a content URI, and grantUriString's flags
                // of 0 always take this path.
                val uri = if (thumbnailUri.contains("${context.packageName}.fileprovider")
                    || flags == Intent.FLAG_GRANT_READ_URI_PERMISSION
                ) {
                    Uri.parse(thumbnailUri)
                } else {
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        Uri.parse(thumbnailUri).toFile(),
                    )
                }
                // Only read access is granted, whatever flags were passed; the returned string is
                // the URI that was granted.
                context.grantUriPermission(callerPkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                uri.toString()
            } catch (e: IllegalArgumentException) {
                DmpLog.debugWithThrowable(TAG, "grantUriPermission error", e)
                ""
            }
        }

        @SuppressLint("UseKtx")
        fun revokeUri(context: Context, callerPkg: String, thumbnailUri: String, flags: Int): String {
            if (thumbnailUri.isEmpty()) return ""
            return try {
                val uri = if (thumbnailUri.contains("${context.packageName}.fileprovider")
                    || flags == Intent.FLAG_GRANT_READ_URI_PERMISSION
                ) {
                    Uri.parse(thumbnailUri)
                } else {
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        Uri.parse(thumbnailUri).toFile(),
                    )
                }
                context.revokeUriPermission(callerPkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                uri.toString()
            } catch (e: IllegalArgumentException) {
                DmpLog.debugWithThrowable(TAG, "grantUriPermission error", e)
                ""
            }
        }
    }

    private val prefs by lazy { ScopedPrefs(resId) }

    /**
     * Only the resource id configured for "file" has a query and a loader; for any other resId
     * queryEntries returns nothing and fetchThumbnails reports no work.
     */
    private val selectionFactoryMap: Map<Int, (Int, List<Int>) -> ThumbnailQuery> = mapOf(
        getResourceId("file") to ::createFileSelection,
    )

    private val loaderFactoryMap: Map<Int, () -> ThumbnailLoader> = mapOf(
        getResourceId("file") to ::createFileThumbnailLoader,
    )

    private var handler: Handler? = null

    /**
     * Load thumbnails of pending documents
     *
     * @return false if there was nothing to load
     */
    fun fetchThumbnails(): Boolean {
        DmpLog.debug(TAG, "doGetThumbnail start resId = $resId")
        // The batch never exceeds the shared record batch size, e.g. workLimit 50 with
        // recordBatchSize 20 gives 20.
        val limit = min(workLimit, VectorizeAbstractWork.recordBatchSize)
        DmpLog.debug(
            TAG,
            "doGetThumbnail workLimit: $workLimit recordBatchSize: ${VectorizeAbstractWork.recordBatchSize}",
        )
        val needThumbnailData = queryEntries(limit, emptyList())
        // Forced ids only fill slots the regular query left free: with limit 20 and 15 regular
        // rows, up to 5 forced ids are taken; with 20 rows, none.
        val lastBatchContent = getForcedEntries(limit - needThumbnailData.size)
        // Forced entries come first, so when a docID is in both lists the dedupe below keeps the
        // forced copy, which has useCache false.
        val allEntries = lastBatchContent + needThumbnailData
        val mDocIds = mutableSetOf<Int>()
        val docIds = mutableListOf<ThumbnailData>()
        for (docInfo in allEntries) {
            if (mDocIds.add(docInfo.docID)) {
                docIds.add(docInfo)
            }
        }
        DmpLog.debug(TAG, "doGetThumbnail needThumbnailData size = ${docIds.size}")
        if (docIds.isEmpty()) {
            return false
        }
        // Blocks until the worker looper quits, so this returns only after the batch has finished
        // or been stopped.
        runWorkerThread(docIds)
        return true
    }

    /**
     * Delete invalid thumbnail work
     *
     * @return always true
     */
    fun fullDelete(): Boolean {
        DmpLog.debug(TAG, "doFullDeleteWork start resId = $resId")
        // Image files are deleted before their table rows, using the URIs read first; the temp
        // directory is cleared even when nothing is invalid.
        val invalidUris = ThumbnailTableAdapter.getInvalidUris(resId)
        if (invalidUris.isNotEmpty()) {
            val uriList = invalidUris.map { Uri.parse(it) }
            DocumentImageStorage.deleteSavedDocImagesWithUri(uriList)
            ThumbnailTableAdapter.deleteInvalidThumbnails(resId)
        }
        DmpTempFiles.clearTempDir()
        return true
    }

    private fun createFileSelection(lastDocID: Int, forceDocIDs: List<Int>): ThumbnailQuery {
        // Regular mode selects documents from the resume point onward; forced mode ignores the
        // resume point and matches only the given ids.
        if (forceDocIDs.isEmpty()) {
            return ThumbnailQuery(
                column = "absolutePathCom",
                selection = "docID >= ? AND valid = 1 AND typeCom = 4",
                selectionArgs = listOf(lastDocID.toString()),
            )
        }

        // One placeholder per id, e.g. [3, 7] gives "docID IN ( ?, ? )" with args ["3", "7"].
        val placeholders = forceDocIDs.joinToString(", ") { "?" }
        val selection = "docID IN ( $placeholders ) AND valid = 1 AND typeCom = 4"
        val selectionArgs = forceDocIDs.map { it.toString() }
        return ThumbnailQuery(
            column = "absolutePathCom",
            selection = selection,
            selectionArgs = selectionArgs,
        )
    }

    private fun getForcedEntries(count: Int): List<ThumbnailData> {
        // A full regular batch leaves count at zero, so the queue in prefs is left untouched.
        if (count <= 0) return emptyList()

        val idsStr = prefs.getString(PREF_FORCE_DOC_ID, "")!!
        if (idsStr.isEmpty()) return emptyList()

        // The ids taken for this batch are removed before querying, so each is only read once.
        // Ids that do not fit stay in prefs for a later run.
        val ids = idsStr.split(",").map { it.toInt() }.distinct()
        prefs.putValue(PREF_FORCE_DOC_ID, ids.drop(count).joinToString(","))

        // Ids taken here that are no longer valid or of the matching type return no row and are
        // not put back in the queue.
        return queryEntries(count, ids.take(count))
    }

    @SuppressLint("Range")
    private fun queryEntries(count: Int, forceDocIDs: List<Int>): List<ThumbnailData> {
        val selectionFactory = selectionFactoryMap[resId] ?: return emptyList()

        val lastDocId = prefs.getInt(PREF_LAST_DOC_ID, 0L)
        val selection = selectionFactory(lastDocId, forceDocIDs)

        val result = mutableListOf<ThumbnailData>()
        val db = DatabaseHelper.getHelper(resId).openWritable()

        // Grouped by docID and sorted ascending, so each document appears once and the limit keeps
        // the lowest ids, e.g. resume point 40 and count 3 could give 40, 42 and 45.
        db.query(
            "metainfo",
            arrayOf("docID", selection.column),
            selection.selection,
            selection.selectionArgs.toTypedArray(),
            "docID",
            null,
            "docID ASC",
            count.toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(
                    ThumbnailData(
                        docID = cursor.getInt(cursor.getColumnIndex("docID")),
                        path = cursor.getString(cursor.getColumnIndex(selection.column))!!,
                        useCache = forceDocIDs.isEmpty(),
                    ),
                )
            }
        }
        return result
    }

    @SuppressLint("InlinedApi")
    private fun loadThumbnail(docId: Int, path: String, useCache: Boolean) {
        DmpLog.debug(TAG, "getThumbnail docID = $docId path = $path")
        val loaderFactory = loaderFactoryMap[resId] ?: return

        val loader = loaderFactory()
        // Clears the previous watchdog and any queued message, then arms a fresh watchdog for this
        // document; any callback cancels it.
        handler?.removeCallbacksAndMessages(null)

        handler?.postDelayed({
            quit()
        }, DELAY_QUIT_THUMBNAIL_WORK_TIME)

        loader.load(ContextUtils.getContext(), Uri.fromFile(File(path)), useCache) { resultCode, bitmap ->
            handler?.removeCallbacksAndMessages(null)
            if (resultCode == LoadResultCode.SUCCESS) {
                handler?.sendEmptyMessage(LOAD_THUMBNAIL_COMPLETE)
                // Advances the resume point past a regular document only on success. Failure ends
                // the batch, and the next run starts again at this docID.
                if (useCache) {
                    prefs.putValue(PREF_LAST_DOC_ID, docId + 1)
                }
            } else {
                quit()
            }
            // The bitmap is saved whenever one is delivered, whatever the result code.
            bitmap?.let { saveThumbnail(docId, it) }
        }
    }

    private fun saveThumbnail(docId: Int, bitmap: Bitmap) {
        // A null return from saveBitmap means no row is added to the thumbnail table.
        val thumbnailPath = DocumentImageStorage.saveBitmap(
            filePath = "thumbnail",
            extension = "png",
            bitmap = bitmap,
            timestamp = docId.toLong(),
            resourceID = resId,
        ) ?: return

        val thumbnailUri = Uri.fromFile(File(thumbnailPath))
        ThumbnailTableAdapter.insertThumbnail(resId, docId, thumbnailUri)
    }

    private fun createFileThumbnailLoader(): ThumbnailLoader {
        return FileThumbnailLoader()
    }

    @SuppressLint("HandlerLeak")
    private fun runWorkerThread(docIds: List<ThumbnailData>) {
        thread {
            Looper.prepare()
            val looper = Looper.myLooper() ?: return@thread
            // Used only inside handleMessage on this looper thread, so each COMPLETE message
            // advances it by exactly one.
            var index = 0
            handler = object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    when (msg.what) {
                        LOAD_THUMBNAIL_COMPLETE -> {
                            processNext(docIds, index++)
                        }

                        LOAD_THUMBNAIL_TIMEOUT -> {
                            looper.quit()
                        }
                    }
                }
            }
            // Queues processing of index 0; nothing loads until loop() starts dispatching.
            handler?.sendEmptyMessage(LOAD_THUMBNAIL_COMPLETE)
            Looper.loop()
        }.join()
        DmpLog.debug(TAG, "loop thread stopped")
    }

    private fun processNext(docIds: List<ThumbnailData>, index: Int): Boolean {
        DmpLog.debug(TAG, "next index = $index")

        // A null moreBatch counts as yes; e.g. with two entries, indexes 0 and 1 load and index 2
        // stops the loop.
        if (moreBatch?.invoke() != false && index < docIds.size) {
            val entry = docIds[index]
            loadThumbnail(entry.docID, entry.path, entry.useCache)
            return true
        } else {
            quit()
        }
        return false
    }

    private fun quit() {
        DmpLog.debug(TAG, "quit")
        // Pending watchdog and next-document messages are dropped, so the stop message is handled
        // next.
        handler?.removeCallbacksAndMessages(null)
        handler?.sendEmptyMessage(LOAD_THUMBNAIL_TIMEOUT)
    }

    private fun getResourceId(sourceName: String): Int {
        return ConfigManager.getInstance().getResourceId(sourceName)
    }
}
