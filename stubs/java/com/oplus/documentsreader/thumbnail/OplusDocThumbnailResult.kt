// Stand-in for the document exporter's thumbnail result (com.oplus.documentsreader.thumbnail.
// OplusDocThumbnailResult): the bitmap of a document, or the failure code of its load.
package com.oplus.documentsreader.thumbnail

import android.graphics.Bitmap
import android.net.Uri

class OplusDocThumbnailResult private constructor(
    val docUri: Uri,
    val bitmap: Bitmap?,
    val errorCode: Int,
    val errorMessage: String?
) {
    fun ifSuccess(block: (Uri, Bitmap) -> Unit): OplusDocThumbnailResult {
        bitmap?.let { block(docUri, it) }
        return this
    }

    fun ifFailure(block: (Uri, Int, String?) -> Unit): OplusDocThumbnailResult {
        if (bitmap == null) block(docUri, errorCode, errorMessage)
        return this
    }

    companion object {
        fun success(docUri: Uri, bitmap: Bitmap) = OplusDocThumbnailResult(docUri, bitmap, 0, null)

        fun failure(docUri: Uri, errorCode: Int, errorMessage: String? = null) =
            OplusDocThumbnailResult(docUri, null, errorCode, errorMessage)
    }
}

/** Receives the result of one thumbnail load. */
fun interface ThumbnailCallback {
    fun onResult(result: OplusDocThumbnailResult)
}

/** The thumbnail loader's log, written to Android's log. */
object ThumbnailLogger {
    fun logDebug(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }

    fun logWarning(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
    }

    fun logError(tag: String, msg: String, t: Throwable? = null) {
        android.util.Log.e(tag, msg, t)
    }
}
