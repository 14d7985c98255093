/*
 * Indexes OCR text from image attachments of notes and builds one thumbnail per note, both in
 * pages of metainfo rows. doTextTransform pages through image rows and caps the OCR images per
 * note. It OCRs the chosen images, turns the text into chunk fields in the index, and dispatches
 * "createVector" if any text came out. doGetThumbnail walks the same rows with its own saved
 * cursor. In it, getImageRecords fills attachmentThumbnailMap, getNoteDocID turns that into
 * thumbnailMap keyed by note docID, and doNoteThumbnailWork reads it, so these three must run in
 * that order. Full deletion is handed to ThumbnailWorker.
 */
package com.oplus.oss.bussiness.note.work

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.work.WorkerParameters
import com.oplus.oss.bussiness.framework.Dispatcher
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory
import com.oplus.oss.bussiness.general.work.ExternalGeneralOneTimeWorker
import com.oplus.oss.bussiness.note.NoteImageHelper
import com.oplus.oss.bussiness.thumbnail.ThumbnailWorker
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DocumentImageStorage
import com.oplus.oss.common.utils.InstanceCache
import com.oplus.oss.common.utils.file.ContentType
import com.oplus.oss.common.utils.file.FileContentItem
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OCRConfig
import com.oplus.oss.enginecore.indexengine.field.builder.ChunkFieldBuilder
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.TableAdapter
import com.oplus.oss.enginecore.storageengine.adapter.ThumbnailTableAdapter
import com.oplus.oss.enginecore.storageengine.item.NoteAttachmentData
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs
import com.oplus.oss.enginecore.storageengine.sqlite.IndexBuilder
import com.oplus.oss.enginecore.storageengine.utils.splitter.RecursiveCharacterTextSplitter
import java.io.File

/**
 * State in the two maps is kept on the instance and shared by doTextTransform and doGetThumbnail;
 * nothing in this class clears them, so entries build up across batches.
 */
class NoteAttachmentOneTimeWorker(context: Context, workerParams: WorkerParameters) :
    ExternalGeneralOneTimeWorker(context, workerParams) {

    /**
     * Note docID to source image uri. getNoteDocID adds an entry only for rows with valid = 1; the
     * value is null when that note had no attachment row with a non-negative offset.
     */
    private var thumbnailMap: MutableMap<Int, String?> = mutableMapOf()
    /**
     * Note localId to the uri of the first attachment row in a run of that localId whose file
     * offset is non-negative, filled by getImageRecords.
     */
    private var attachmentThumbnailMap: MutableMap<String, String?> = mutableMapOf()

    companion object {
        private const val TAG = "NoteAttachmentOneTimeWork"

        // Separate saved cursors let the text pass and the thumbnail pass advance through metainfo
        // independently of each other.
        private const val LAST_DOC_ID = "last_doc_id"
        private const val THUMBNAIL_LAST_DOC_ID = "thumbnail_last_doc_id"
        // Base names only; every metainfo column is read through appendSuffix.
        private const val FIELD_URI = "file_uri"
        private const val FIELD_LOCAL_ID = "local_id"
        const val FIELD_ATTACHMENT_ID = "attachment_id"
        private const val FIELD_ATTACHMENT_TYPE = "attachment_type"
        private const val FIELD_FILE_OFFSET = "file_offset_in_note_text"
        private const val TYPE_LOCAL_IMAGE = 0

    }

    /**
     * For example "file_uri" becomes "file_uriCom", the column name used in every metainfo query
     * here.
     */
    private fun appendSuffix(column: String): String {
        return column + "Com"
    }

    /**
     * Returns true on each early exit (AI ask unsupported, resource never enabled, no chunk
     * config, no chunk on-config) and false only when the paging loop throws.
     */
    override fun doTextTransform(): Boolean {
        DmpLog.info(TAG, "doTextTransform work for [$mResource]")

        if (!DMPInfo.getInstance().isAiAskSupported()) {
            DmpLog.info(TAG, "not support aiask")
            return true
        }

        val resource = ConfigManager.getNoteResource()
        val currentResourceId = ConfigManager.getInstance().getResourceId(resource)
        if (currentResourceId == -1) {
            DmpLog.info(TAG, "current resource [$mResource] is never enabled")
            return true
        }
        val metaCompScopedPrefs = ScopedPrefs(currentResourceId)
        // Persisted cursor of the next docID to read; it starts at 0 when nothing is stored yet.
        var lastSyncDocId: Int =
            metaCompScopedPrefs.getInt(LAST_DOC_ID, 0L)
        val chunkConfig = ConfigManager.getInstance().getChunkconfig(currentResourceId)
        if (chunkConfig == null) {
            return true
        }
        val chunkFieldBuilder = ChunkFieldBuilder(chunkConfig)
        val indexBuilder = IndexBuilder(currentResourceId)

        var ocrImageAmount = 0
        var result = true
        try {
            lateinit var notesList: List<NoteAttachmentData>
            var needMore = true
            while (true) {
                // getLimit sets this page's size; 0 means the resource's document budget is used
                // up, which ends the run.
                var docCount = getLimit(currentResourceId)
                if (docCount == 0) {
                    DmpLog.debug(TAG, "the [$currentResourceId] docCount for chunk is max")
                    mFinished = true
                    break
                }

                // Rows come back in ascending docID, so the last row holds the largest docID. A
                // page ending at docID 57 saves 58, and the next page starts there. The cursor is
                // saved before the page is processed.
                notesList = getImageRecords(docCount, lastSyncDocId)
                if (notesList.isNotEmpty()) {
                    val maxDocId = notesList[notesList.size - 1].docId
                    lastSyncDocId = maxDocId + 1
                    metaCompScopedPrefs.putValue(LAST_DOC_ID, lastSyncDocId)
                }

                // Groups attachment rows by the note's localId; mutableMapOf keeps first-seen
                // order.
                val docId2ImageIds = mutableMapOf<String, MutableList<NoteAttachmentData>>()

                for (notes in notesList) {
                    docId2ImageIds.getOrPut(
                        notes.localId
                    ) { mutableListOf() }.add(notes)
                }

                if (docId2ImageIds.isEmpty()) {
                    DmpLog.info(TAG, "No data need do transform for [$mResource]")
                    mFinished = true
                    break
                }

                // Maps each localId to the docID of the note's own metainfo row. As a side effect
                // it also fills thumbnailMap.
                val docId2DocIds = getNoteDocID(currentResourceId, docId2ImageIds.keys.toList())
                // Per note docID, the number of distinct assetIDs already in chunkinfo. Notes with
                // no chunks are absent and count as 0 below.
                val docId2ImageCount =
                    getOcrProcessedImageCount(currentResourceId, docId2DocIds.values.toList())

                val limitOcrImageList = ArrayList<NoteAttachmentData>()
                val ocrImageMaxNum = OCRConfig.getInstance().getOcrImageMaxNum()
                // Caps each note's images at ocrImageMaxNum. With a max of 5 and 3 already
                // indexed, at most 2 images from this page are taken. Notes with no metainfo row
                // are skipped.
                for ((docId, currentNotesData) in docId2ImageIds) {
                    val noteDocId = docId2DocIds[docId]
                    if (noteDocId != null) {
                        val ocrImageAlreadyCount = docId2ImageCount.getOrDefault(noteDocId, 0)
                        if (ocrImageAlreadyCount < ocrImageMaxNum) {
                            limitOcrImageList.addAll(
                                currentNotesData.take(ocrImageMaxNum - ocrImageAlreadyCount)
                            )
                        }
                    }
                }

                NoteImageHelper.processNoteImages(currentResourceId, limitOcrImageList)

                // Only images whose imageOcr is non-empty after processing go on to chunking.
                val finalOcrContent = limitOcrImageList.filter { !it.imageOcr.isNullOrEmpty() }
                if (finalOcrContent.isEmpty()) {
                    DmpLog.info(TAG, "No ocr content for this iterate ")
                } else {
                    ocrImageAmount = ocrImageAmount + finalOcrContent.size
                    val docId2ImageData = mutableMapOf<String, MutableList<NoteAttachmentData>>()
                    for (notes in finalOcrContent) {
                        docId2ImageData.getOrPut(
                            notes.localId
                        ) { mutableListOf() }.add(notes)
                    }

                    val onConfigList = chunkFieldBuilder.chunkConfig.chunkOnConfigs
                    // This returns from the whole method. The finally block still runs, but the
                    // pending index flush and the createVector dispatch are not reached.
                    if (onConfigList.isNullOrEmpty()) {
                        DmpLog.info(TAG, "current resource [$resource] not support chunk")
                        return true
                    }

                    for ((docId, currentNotesData) in docId2ImageData) {
                        // Safe to assert because docId2ImageData only holds localIds that passed
                        // the noteDocId null check above.
                        val noteDocId = docId2DocIds[docId]!!
                        val fileItemList = transToFileItems(currentNotesData)
                        // Only the first chunk on-config is used for every note.
                        val chunkList =
                            chunkFieldBuilder.buildChunksFromItems(fileItemList, onConfigList[0])
                        val chunkRecordList =
                            chunkFieldBuilder.buildChunkRecords(onConfigList[0], chunkList)
                        for (chunkRecord in chunkRecordList) {
                            val validData = chunkFieldBuilder.build(chunkRecord)
                            // Chunk fields are stored under the note's docID, not the attachment
                            // row's docID, keyed by chunkId.
                            indexBuilder.appendFieldsRange(noteDocId, chunkRecord.chunkId, validData)
                        }
                    }

                    // One flush per page writes everything appended for all notes in that page.
                    indexBuilder.flush()

                    // 0 lets the loop continue. 2 cancels all WorkManager work and records a
                    // status event. Any non-zero value ends the loop.
                    val canExecMoreBatch = mWork.canExecMoreBatch(mResource, mMethod)
                    if (2 == canExecMoreBatch) {
                        WorkManagerFactory.cancelAllWork()
                        BuriedManager.getInstance().addWorkStatus(
                            id,
                            "status:do end, battery more cancel work,  doTextTransform for [$mResource]"
                        )
                    }
                    DmpLog.info(TAG, "doTextTransform work moreBatch $canExecMoreBatch")
                    if (0 != canExecMoreBatch) {
                        needMore = false
                        mFinished = true
                        break
                    }
                }

                // A page with no OCR content skips the batch check and moves straight on to the
                // next page.
                if (mFinished || !needMore) {
                    break
                }
            }
        } catch (e: Exception) {
            DmpLog.error(TAG, "doTextTransform for [$mResource] failed, exception:  $e")
            result = false
        } finally {
            // The cached splitter instance is dropped whether the loop finished, broke early or
            // threw.
            InstanceCache.removeInstance(RecursiveCharacterTextSplitter::class.java)
        }

        // Runs even when the loop threw, as long as some OCR text had already been counted.
        if (ocrImageAmount > 0) {
            Dispatcher.getInstance().dispatchWork("createVector", resource, Bundle())
        }
        return result
    }

    @SuppressLint("Range")
    private fun getNoteDocID(noteResID: Int, localIDs: List<String>): Map<String, Int> {
        val docID2NoteDocID: MutableMap<String, Int> = mutableMapOf()

        val placeholders = TableAdapter.buildPlaceholders(localIDs.size)
        val sel = "identification IN($placeholders)"
        val selectionArgs = localIDs.toTypedArray()
        val cols = arrayOf("docID", "identification", "valid")

        val cursor = DatabaseManager.getInstance().queryMetaWithFilter(
            noteResID,
            "metainfo",
            cols,
            sel,
            selectionArgs,
            null
        )
        cursor?.use {
            while (it.moveToNext()) {
                val docID = it.getInt(it.getColumnIndex("docID"))
                val localID = it.getString(it.getColumnIndex("identification"))
                val valid = it.getInt(it.getColumnIndex("valid"))
                docID2NoteDocID[localID] = docID
                // Only valid rows feed thumbnails, using the uri that getImageRecords stored
                // earlier for the same localId.
                if (valid == 1) {
                    thumbnailMap[docID] = attachmentThumbnailMap[localID]
                }
            }
        }
        return docID2NoteDocID
    }

    @SuppressLint("Range")
    private fun getOcrProcessedImageCount(noteResID: Int, docIDs: List<Int>): Map<Int, Int> {
        val docID2NoteDocID: MutableMap<Int, Int> = mutableMapOf()
        val placeholders = TableAdapter.buildPlaceholders(docIDs.size)
        val sel = "docID IN($placeholders)"
        val selectionArgs = docIDs.map { it.toString() }.toTypedArray()
        val cols = arrayOf("docID", "COUNT(DISTINCT assetID) AS count")

        val cursor = DatabaseManager.getInstance().queryMetaWithFilter(
            noteResID,
            "chunkinfo",
            cols,
            sel,
            selectionArgs,
            "docID"
        )

        cursor?.use {
            while (it.moveToNext()) {
                val docID = it.getInt(it.getColumnIndex("docID"))
                val usedCount = it.getInt(it.getColumnIndex("count"))
                docID2NoteDocID[docID] = usedCount
            }
        }
        return docID2NoteDocID
    }

    @SuppressLint("Range")
    private fun getImageRecords(pageSize: Int, lastDocID: Int): List<NoteAttachmentData> {
        val recordList = mutableListOf<NoteAttachmentData>()
        val cols = arrayOf(
            "docID",
            appendSuffix(FIELD_URI),
            appendSuffix(FIELD_LOCAL_ID),
            appendSuffix(FIELD_ATTACHMENT_ID),
            appendSuffix(FIELD_FILE_OFFSET)
        )
        val limit = pageSize

        val cursor = DatabaseManager.getInstance().queryMetaByName(
            this.mResourceId,
            "SELECT docID, ${appendSuffix(FIELD_URI)}," +
                    "${appendSuffix(FIELD_LOCAL_ID)},${appendSuffix(FIELD_ATTACHMENT_ID)}, ${
                        appendSuffix(
                            FIELD_FILE_OFFSET
                        )
                    } " +
                    "FROM metainfo WHERE ${appendSuffix(FIELD_ATTACHMENT_TYPE)} = $TYPE_LOCAL_IMAGE " +
                    "AND docID >= $lastDocID AND valid = 1 " +
                    "ORDER BY docID ASC, ${appendSuffix(FIELD_LOCAL_ID)} ASC, ${
                        appendSuffix(
                            FIELD_FILE_OFFSET
                        )
                    } ASC LIMIT $limit"
        )

        // localIdPrefix holds the last localId with a non-negative offset. For rows (A, -1, u0),
        // (A, 10, u1), (A, 20, u2), A maps to u1. A later, separate run of A would overwrite that
        // entry.
        cursor?.use {
            var localIdPrefix = ""
            while (it.moveToNext()) {
                val docID = it.getInt(it.getColumnIndex(cols[0]))
                val uri = it.getString(it.getColumnIndex(cols[1]))
                val localId = it.getString(it.getColumnIndex(cols[2]))
                // Holds the attachment id column, stored in the record's extras under
                // FIELD_ATTACHMENT_ID.
                val resourceId = it.getString(it.getColumnIndex(cols[3]))
                val fileOffset = it.getInt(it.getColumnIndex(cols[4]))
                if (fileOffset >= 0) {
                    if (localIdPrefix != localId) {
                        attachmentThumbnailMap[localId] = uri
                    }
                    localIdPrefix = localId
                }
                val imageRecord = NoteAttachmentData(
                    docID,
                    localId,
                    uri
                )
                val bundle = Bundle()
                bundle.putString(FIELD_ATTACHMENT_ID, resourceId)
                imageRecord.extras = bundle
                imageRecord.fileOffsetInNoteText = fileOffset
                recordList.add(imageRecord)
            }
        }
        return recordList
    }

    /**
     * Builds one image content item per record, with the OCR text as its content and the uri as
     * fileName. The record's own extras are added last, so they win on any shared key. imageOcr is
     * asserted non-null because callers pass only records that passed the non-empty OCR filter.
     */
    private fun transToFileItems(imageContentDataList: List<NoteAttachmentData>): List<FileContentItem> {
        return imageContentDataList.map { imageContent ->
            val extras = Bundle()
            extras.putInt("fileType", ContentType.IMAGE.value)
            extras.putBoolean("parsed", true)
            extras.putString("fileName", imageContent.fileUri)
            extras.putAll(imageContent.extras)
            FileContentItem(
                ContentType.IMAGE,
                imageContent.imageOcr!!,
                extras
            )
        }
    }

    /**
     * Renders each entry of thumbnailMap as a PNG stored under "thumbnail" and keyed by note
     * docID, then records its file uri in the thumbnail table. Entries with a null uri, an
     * undecodable image or a failed save are skipped. grantFileUriPermission is called with false
     * before decoding and with true afterwards.
     */
    private fun doNoteThumbnailWork() {
        if (this.thumbnailMap.isEmpty()) {
            DmpLog.report(TAG, "thumbnailMap is null")
            return
        }

        val noteResource = ConfigManager.getNoteResource()
        val noteResourceId = ConfigManager.getInstance().getResourceId(noteResource)
        val uriList = this.thumbnailMap.values.toList()
        NoteImageHelper.grantFileUriPermission(uriList, false)

        val appType = "thumbnail"
        val fileExt = "png"
        for ((docID, uri) in this.thumbnailMap) {
            val currentUri = Uri.parse(uri ?: continue)
            val bitmap = NoteImageHelper.decodeBitmapFromUri(currentUri) ?: continue
            val targetPath = DocumentImageStorage.saveBitmap(
                appType, fileExt, bitmap, docID.toLong(), noteResourceId
            ) ?: continue
            val targetUri = Uri.fromFile(File(targetPath))
            ThumbnailTableAdapter.insertThumbnail(noteResourceId, docID, targetUri)
        }
        NoteImageHelper.grantFileUriPermission(uriList, true)
    }

    /**
     * Pages with THUMBNAIL_LAST_DOC_ID, using the same cursor arithmetic and stop rules as
     * doTextTransform. Exceptions are only reported, and the result always comes from
     * super.doGetThumbnail().
     */
    override fun doGetThumbnail(): Boolean {
        DmpLog.info(TAG, "doGetThumbnail work for [$mResource]")

        val noteResource = ConfigManager.getNoteResource()
        val resId = ConfigManager.getInstance().getResourceId(noteResource)
        if (resId == -1) {
            DmpLog.info(TAG, "doGetThumbnail-current resource [$mResource] is never enabled")
            return true
        }
        val scopedPrefs = ScopedPrefs(resId)
        var nextDocId = scopedPrefs.getInt(THUMBNAIL_LAST_DOC_ID, 0L)

        var canExec = true
        try {
            while (true) {
                val docCount = getLimit(resId)
                if (docCount == 0) {
                    DmpLog.debug(TAG, "[$resId] docCount for chunk is max")
                    mFinished = true
                    break
                }

                val records = getImageRecords(docCount, nextDocId)
                if (records.isNotEmpty()) {
                    val lastDocId = records.last().docId
                    nextDocId = lastDocId + 1
                    scopedPrefs.putValue(THUMBNAIL_LAST_DOC_ID, nextDocId)
                }

                val docId2ImageIds = mutableMapOf<String, MutableList<NoteAttachmentData>>()
                for (rec in records) {
                    docId2ImageIds.getOrPut(rec.localId) { mutableListOf() }.add(rec)
                }

                if (docId2ImageIds.isEmpty()) {
                    DmpLog.info(TAG, "No data need do getThumbnail for [$mResource]")
                    mFinished = true
                    break
                }

                // The returned map is discarded; the call runs only to fill thumbnailMap for
                // doNoteThumbnailWork.
                getNoteDocID(resId, docId2ImageIds.keys.toList())
                doNoteThumbnailWork()

                val moreBatch = mWork.canExecMoreBatch(mResource, mMethod)
                if (2 == moreBatch) {
                    WorkManagerFactory.cancelAllWork()
                }
                DmpLog.info(TAG, "doGetThumbnail work moreBatch $moreBatch")
                // Any non-zero batch answer ends the loop after the current page's thumbnails are
                // written.
                if (0 != moreBatch) {
                    canExec = false
                    mFinished = true
                }

                if (mFinished || !canExec) {
                    break
                }
            }
        } catch (e: Exception) {
            DmpLog.report(TAG, "doGetThumbnail exception: ${e.message}")
        }

        return super.doGetThumbnail()
    }

    /**
     * Deletion runs against the note resource id looked up from config, with this worker's
     * workLimit; the result of fullDelete is returned unchanged.
     */
    override fun doFullDeleteWork(): Boolean {
        DmpLog.info(TAG, "doFullDeleteWork work for [$mResource], resourceId $mResourceId")

        val noteResource = ConfigManager.getNoteResource()
        val noteResourceId = ConfigManager.getInstance().getResourceId(noteResource)
        return ThumbnailWorker(noteResourceId, workLimit, null).fullDelete()
    }
}
