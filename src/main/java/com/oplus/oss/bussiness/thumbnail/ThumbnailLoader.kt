/*
 * Loads a thumbnail for a URI and reports a result code plus a possibly null bitmap through
 * onResult.
 */
package com.oplus.oss.bussiness.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

interface ThumbnailLoader {
    fun load(context: Context, uri: Uri, useCache: Boolean, onResult: (LoadResultCode, Bitmap?) -> Unit)
}
