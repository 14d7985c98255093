/*
 * Builds note search results for the LLM request by reusing what the parent file generator
 * produces and masking the note's own text. generateData takes the parent's object for the local
 * or remote path and rebuilds it with textContent passed through maskInput with this queryId,
 * copying the other fields unchanged. createFileMetaData reads the create_time and folder_name
 * columns when the cursor has them. It returns a NoteMetaData in which every nullable string
 * becomes empty.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.database.Cursor
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.enginecore.searchengine.aisearch.data.LocalRequestLLMData
import com.oplus.oss.enginecore.searchengine.aisearch.data.NoteMetaData
import com.oplus.oss.enginecore.searchengine.aisearch.data.RequestLLMData

class NoteMetadataGenerator(
    private val queryId: String,
    resource: String,
    isDataMask: Boolean
) : FileMetadataGenerator(resource, isDataMask) {

    override fun generateData(
        resource: String,
        cursor: Cursor,
        isLocal: Boolean
    ): Any? {
        if (isLocal) {
            // The local branch requires the parent to return LocalRequestLLMData, because the hard
            // cast throws on any other type; the remote branch uses a safe cast instead.
            val localRequestLLMData = super.generateData(resource, cursor, isLocal) as LocalRequestLLMData
            return LocalRequestLLMData(
                localRequestLLMData.docID,
                maskInput(queryId, localRequestLLMData.textContent, isLocal),
                localRequestLLMData.dataType,
                localRequestLLMData.metadata,
                localRequestLLMData.recallType,
                localRequestLLMData.score,
                localRequestLLMData.simplified,
                localRequestLLMData.textReview
            )
        } else {
            val requestLLMData = super.generateData(resource, cursor, isLocal) as? RequestLLMData
            // A null or non-RequestLLMData parent result makes this method return null rather than
            // an empty record.
            return requestLLMData?.let {
                RequestLLMData(
                    it.docID,
                    maskInput(queryId, it.textContent, isLocal),
                    it.dataType,
                    it.metadata,
                    it.simplified,
                    it.textReview
                )
            }
        }
    }

    override fun createFileMetaData(
        docId: String?,
        title: String?,
        fileName: String,
        filePath: String?,
        mimeType: String?,
        cursor: Cursor,
        isLocal: Boolean
    ): Any {
        // getColumnIndex returns -1 for an absent column, so a missing create_time gives an empty
        // timestamp and a missing folder_name gives null, which is stored as "".
        val timeColumn = cursor.getColumnIndex("create_time")
        val folderNameColumn = cursor.getColumnIndex("folder_name")
        val timeStamp = if (timeColumn != -1) cursor.getString(timeColumn) else ""
        val folderName = if (folderNameColumn != -1) cursor.getString(folderNameColumn) else null
        // The file name goes through maskInput with the same queryId and isLocal as the text
        // content in generateData.
        val finalFileName = maskInput(queryId, fileName, isLocal)
        // A null result from formatMillisString is stored as "" in the metadata.
        val finalCreateTime = TimeUtils.formatMillisString(timeStamp) ?: ""
        return NoteMetaData(
            docId ?: "",
            title ?: "",
            finalFileName,
            filePath ?: "",
            mimeType ?: "",
            finalCreateTime,
            folderName ?: ""
        )
    }
}
