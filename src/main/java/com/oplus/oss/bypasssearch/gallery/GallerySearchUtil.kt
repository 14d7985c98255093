/*
 * Wraps a gallery content provider for search. The companion warms up the clip and embedding
 * clients once in the background, while each instance builds provider URIs and returns the
 * provider's cursors after init stores a context. queryAlbumsDetail and querySearchInfo give null
 * until init and again after release, while getSupportQuery skips that check and reads one flag
 * column. Cursors from the two query methods are not closed here, so the caller closes them.
 */
package com.oplus.oss.bypasssearch.gallery

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import androidx.core.os.bundleOf
import com.oplus.oss.bypasssearch.gallery.model.GalleryClipClient
import com.oplus.oss.bypasssearch.gallery.model.GalleryEmbeddingClient
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class GallerySearchUtil {
    private var context: Context? = null
    /**
     * Set by init and cleared by release; the two query methods test it before touching the
     * provider.
     */
    @Volatile
    private var isInit = false

    companion object {
        private const val TAG = "GallerySearchUtil"
        private const val AUTHORITY = "com.open.gallery.smart.provider"
        private val BASE_URI = Uri.parse("content://$AUTHORITY")
        /**
         * Guards warm-up so only one background start runs; it is cleared when that start throws
         * so a later call can retry.
         */
        internal var isInitPlugin = AtomicBoolean(false)
        internal var contextRef = WeakReference<Context?>(null)

        const val KEY_COLUMN_ID = "media_id"
        const val KEY_COLUMN_BASE_URI = "uri"
        const val KEY_COLUMN_DATE_TAKEN = "datetaken"
        const val KEY_COLUMN_MEDIA_TYPE = "mime_type"
        const val KEY_COLUMN_RECALL_TYPE = "type"
        const val KEY_COLUMN_OCR = "ocr"
        const val KEY_COLUMN_SIZE = "_size"

        /**
         * Recall types are distinct single bits; of them only TYPE_OCR changes the provider path
         * chosen by getSearchType.
         */
        const val TYPE_OCR = 1
        const val TYPE_PERSON = 1 shl 1
        const val TYPE_LABEL = 1 shl 3
        const val TYPE_ALBUM = 1 shl 2
        const val TYPE_DATETIME = 1 shl 4
        const val TYPE_LOCATION = 1 shl 5
        const val TYPE_CHILD_LABEL = 1 shl 6
        const val TYPE_GUIDE_LABEL = 1 shl 7
        const val TYPE_MULTI_LABEL = 1 shl 8
        const val TYPE_SPECIAL_LABEL = 1 shl 9
        const val TYPE_MEMORIES_ALBUM = 1 shl 10
        const val TYPE_RECENT_TIME = 1 shl 11
        const val TYPE_RECORD = 1 shl 12
        const val TYPE_ALL_PHOTO = 1 shl 13 // 8192
        const val TYPE_FILE_NAME = 1 shl 14
        const val TYPE_MULTI_MODAL_SEARCH = 1 shl 15 // 32768
        const val TYPE_INDEX_SEARCH = 1 shl 16
        const val TYPE_OCR_EMBEDDING = 1 shl 17
        const val TYPE_CAPTION = 1 shl 18
        const val TYPE_OTHER = 1 shl 19
        const val TYPE_MASK_TYPE = -1

        fun warmUpGallery() {
            if (isInitPlugin.compareAndSet(false, true)) {
                contextRef.clear()
                // Held weakly so the background task does not keep the context alive; if it is
                // gone the task ends without starting either client.
                contextRef = WeakReference(ContextUtils.getContext())
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val context = contextRef.get() ?: return@launch
                        if (GalleryClipClient.isDetectAvailable(context)) {
                            GalleryClipClient(context).start()
                        }
                        if (GalleryEmbeddingClient.isDetectAvailable(context)) {
                            GalleryEmbeddingClient(context).start()
                        }
                    } catch (t: Throwable) {
                        // Any throw from detection or start resets the guard, so the next
                        // warmUpGallery launches again.
                        isInitPlugin.set(false)
                        DmpLog.error(TAG, "warmup gallery failed")
                    }
                }
            }
        }
    }

    fun init(context: Context) {
        // The context is replaced on every call, even when already initialised.
        this.context = context
        if (isInit) {
            return
        }
        isInit = true
    }

    fun queryAlbumsDetail(query: String, searchType: Int, rowLimit: Int = -1): Cursor? {
        if (TextUtils.isEmpty(query) || !isInit) {
            return null
        }
        val mediaTypeStr = getSearchType(searchType)
        // A rowLimit of zero or less leaves out row_limit; e.g. query "cat", TYPE_OCR and rowLimit
        // 20 give "recommend/filter/ocr?input=cat&row_limit=20&force=false".
        val args = if (rowLimit <= 0) {
            "$mediaTypeStr?input=${encodeInput(query)}&force=false"
        } else {
            "$mediaTypeStr?input=${encodeInput(query)}&row_limit=$rowLimit&force=false"
        }
        val uri = BASE_URI.buildUpon().appendEncodedPath("aisearch").build()
        // The whole argument string goes as the single selection argument beside the selection
        // "keyword"; a null context yields a null cursor.
        val cursor = context?.contentResolver?.query(uri, null, "keyword", arrayOf(args), null)
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "query uri:$uri,keyword,args:$args,count=${cursor?.count}")
        }
        return cursor
    }

    // Escapes only the characters that split or end the argument string (and "%" itself), so
    // every other query, Chinese text included, is sent as before.
    private fun encodeInput(query: String): String = query.replace("%", "%25").replace("&", "%26")
        .replace("=", "%3D").replace("?", "%3F").replace("#", "%23").replace("+", "%2B")

    private fun getSearchType(searchType: Int): String {
        // Only an exact TYPE_OCR value takes the OCR path; combined bits such as 3 (OCR plus
        // person) fall to the default.
        return when (searchType) {
            TYPE_OCR -> {
                "recommend/filter/ocr"
            }
            else -> {
                "all/dimensions" // 默认应该使用全维度接口
            }
        }
    }

    fun querySearchInfo(mediaId: List<String>, rowLimit: Int = -1): Cursor? {
        if (mediaId.isEmpty() || !isInit) {
            return null
        }
        val uri = BASE_URI.buildUpon().appendEncodedPath("searchInfo").build()
        // Ids are joined unquoted into an IN clause, e.g. ["12","34"] gives "media_id IN (12,34)";
        // rowLimit goes into the bundle unchanged, -1 included.
        val args =
            bundleOf("selection" to "${KEY_COLUMN_ID} IN (${mediaId.joinToString(",")})", "limit" to rowLimit)
        val cursor = context?.contentResolver?.query(uri, null, args, null)
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "querySearchInfo uri:$uri,count=${cursor?.count}")
        }

        return cursor
    }

    fun release() {
        // After this the two query methods return null until init is called again.
        context = null
        isInit = false
    }

    /**
     * Returns false when the context is null or the cursor is null or empty; with several rows the
     * last row's value wins.
     */
    fun getSupportQuery(): Boolean {
        val uri = BASE_URI.buildUpon().appendEncodedPath("supportQuery").build()
        val cursor =
            context?.contentResolver?.query(uri, arrayOf("isSupport"), null, null, null)
        var isSupport = false
        if (cursor != null && cursor.count > 0) {
            val index = cursor.getColumnIndex("isSupport")
            while (cursor.moveToNext()) {
                isSupport = cursor.getInt(index) == 1
                DmpLog.debug(TAG, "isSupport gallery search=$isSupport")
            }
        } else {
            DmpLog.error(TAG, "getSupportQuery cursor is null:$uri")
        }
        cursor?.close()
        return isSupport
    }
}
