/*
 * Turns one third-app cursor row into a document. Its text is the name column, and its metadata
 * holds the package, source name and formatted detect time; isLocal decides whether the local or
 * the request builder receives them.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.annotation.SuppressLint
import android.database.Cursor
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.enginecore.searchengine.aisearch.data.ThirdAppDocumentMetaData

class ThirdAppMetadataGenerator(resource: String, isDataMask: Boolean) :
    BaseLlmMetadataGenerator(resource, isDataMask) {
    @SuppressLint("Range")
    override fun generateData(resource: String, cursor: Cursor, isLocal: Boolean): Any {
        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        val textReviewResult = readTextReviewResult(cursor)
        val nameColumnIndex = cursor.getColumnIndex("name")
        val sourceColumnIndex = cursor.getColumnIndex("source_name")
        val detectTimeColumnIndex = cursor.getColumnIndex("detect_time")
        val packageColumnIndex = cursor.getColumnIndex("package")
        val name = if (nameColumnIndex != -1) cursor.getString(nameColumnIndex) else ""
        val detectTimeString = if (detectTimeColumnIndex != -1) cursor.getString(detectTimeColumnIndex) else ""
        val pkg = if (packageColumnIndex != -1) cursor.getString(packageColumnIndex) else ""
        val sourceName = if (sourceColumnIndex != -1) cursor.getString(sourceColumnIndex) else ""
        val detectTime = TimeUtils.formatMillisString(detectTimeString).orEmpty()
        val metaData = ThirdAppDocumentMetaData(pkg, sourceName, detectTime)
        return if (isLocal) {
            createLocalData(docId, name, metaData, cursor, null, textReviewResult)
        } else {
            createRequestData(docId, name, metaData, null, textReviewResult)
        }
    }
}
