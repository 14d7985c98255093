/*
 * Adapts the document thumbnail library to the ThumbnailLoader callback contract. Each load call
 * builds a new library loader with a three-second timeout and requests a 300 by 300 thumbnail. It
 * turns the outcome into a LoadResultCode and releases the loader once the result has been
 * delivered.
 */
package com.oplus.oss.bussiness.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.oplus.documentsreader.thumbnail.OplusDocThumbnailLoader
import com.oplus.oss.common.utils.DmpLog

class FileThumbnailLoader : ThumbnailLoader {
    companion object {
        private const val TAG = "FileThumbnailLoader"
        private val SUPP_WIDTH = 300
        private val SUPP_HEIGHT = 300
        private val TIMEOUT_MILLIS = 3_000L
    }

    override fun load(
        context: Context,
        uri: Uri,
        useCache: Boolean,
        onResult: (LoadResultCode, Bitmap?) -> Unit,
    ) {
        val loader = OplusDocThumbnailLoader.Builder(context).setTimeout(TIMEOUT_MILLIS).build()
        // An unsupported loader is still answered once, with CONNECTION_ERROR and no bitmap,
        // before the loader is released.
        if (!loader.isSupported()) {
            DmpLog.report(TAG, "Document thumbnail loader is not support")
            onResult(LoadResultCode.CONNECTION_ERROR, null)
            loader.release()
            return
        }
        loader.loadThumbnail(uri, SUPP_WIDTH, SUPP_HEIGHT, useCache) { result ->
            result.ifSuccess { _, thumbnail ->
                onResult(LoadResultCode.SUCCESS, thumbnail)
                loader.release()
            }.ifFailure { targetUri, errorCode, _ ->
                DmpLog.report(TAG, "Thumbnail load failed uri = $targetUri errorCode = $errorCode")
                onResult(LoadResultCode.FAIL, null)
                loader.release()
            }
        }
    }
}
