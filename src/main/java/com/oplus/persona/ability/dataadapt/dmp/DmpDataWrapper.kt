/*
 * Wraps the personalization content provider at baseUri, both for reading rows and for following
 * its state. init stores the resolver and registers an observer on the "events" path, whose
 * callbacks arrive on the main looper. From each event URI the observer either sends a data change
 * to the listeners whose careResources hold the mapped resource, or records a new work state and
 * tells every listener. Each listener call runs in its own IO coroutine. The listeners list and
 * currentWorkEvent share this object's monitor, and init must run before any query.
 */
package com.oplus.persona.ability.dataadapt.dmp

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.oplus.persona.ability.dataadapt.dmp.data.DmpWorkEvent
import com.oplus.persona.common.log.PsnLog
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * DMP数据封装
 */
object DmpDataWrapper {

    private const val TAG = "DmpDataWrapper"

    private val baseUri = Uri.parse("content://com.oplus.oss.provider.PersonalizationProvider/")

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set only by init; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var contentResolver: ContentResolver

    /**
     * Starts at DMP_IDLE and changes only on DMP_INDEX or DMP_IDLE events.
     */
    private var currentWorkEvent: DmpWorkEvent = DmpWorkEvent.DMP_IDLE // IDLE

    private val listeners = ArrayList<DmpStateListener>()

    /**
     * Each call registers another observer, so calling it twice delivers every data-change event
     * twice.
     */
    fun init(context: Context) {
        contentResolver = context.contentResolver
        registerStateObserver()
    }

    private fun registerStateObserver() {
        // 当DMP状态发生变化时onChange会被回调
        contentResolver.registerContentObserver(
            Uri.withAppendedPath(baseUri, "events"),
            false,
            object : ContentObserver(mainHandler) {
                // 当DMP的状态发生变化时,这里会收到消息
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    PsnLog.info(TAG, "PersonalizationProvider onChange:$uri")
                    uri ?: return
                    val dmpEvent = uri.getQueryParameter("event")
                    val workEvent = DmpWorkEvent.parse(dmpEvent)
                    when (workEvent) {
                        DmpWorkEvent.DATA_CHANGED -> {
                            val personRes = uri.getQueryParameter("resource")
                            // Maps the provider name back, e.g. "com.coloros.note#note" becomes
                            // "note"; unknown names pass through unchanged, and a missing
                            // parameter ends handling.
                            val dataResource = DmpResourceMapper.toPersonResource(personRes) ?: return
                            synchronized(this@DmpDataWrapper) {
                                val matched =
                                    DmpDataWrapper.listeners.filter { it.careResources.contains(dataResource) }
                                matched.forEach {
                                    // Runs on a new IO coroutine so slow listeners do not block
                                    // the main-thread callback; the order across listeners is not
                                    // fixed.
                                    CoroutineScope(Dispatchers.IO).launch { it.onDataChanged(dataResource) }
                                }
                            }
                            return
                        }

                        DmpWorkEvent.DMP_INDEX,
                        DmpWorkEvent.DMP_IDLE,
                        -> {
                            synchronized(this@DmpDataWrapper) {
                                // Repeated states are dropped, so two IDLE events in a row notify
                                // listeners once.
                                if (currentWorkEvent == workEvent) {
                                    return
                                }
                                PsnLog.info(TAG, "PersonalizationProvider onDmpWorkEvent:${workEvent.description()}")
                                DmpDataWrapper.currentWorkEvent = workEvent
                                DmpDataWrapper.listeners.forEach {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        it.onWorkEventChanged(workEvent)
                                    }
                                }
                            }
                        }

                        // Unrecognised events are only logged and change no state.
                        DmpWorkEvent.UNDEFINED -> {
                            PsnLog.debug(TAG, "onDmpWorkEvent:${workEvent.description()}")
                            return
                        }
                    }
                }
            })
    }

    /**
     * Maps the name through toDmpResource, so "note" appends "com.coloros.note#note", while
     * unmapped names are appended as given.
     */
    fun getResourceUri(resourceName: String): Uri {
        return Uri.withAppendedPath(baseUri, DmpResourceMapper.toDmpResource(resourceName))
    }

    @Synchronized
    fun addStateListener(listener: DmpStateListener) {
        // A listener already present by equals is ignored. A new one is sent the current state at
        // once, so it need not wait for the next change.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            CoroutineScope(Dispatchers.IO).launch { listener.onWorkEventChanged(currentWorkEvent) }
        }
    }

    /**
     * Synchronized so the read sees the value the observer wrote under the same monitor.
     */
    @Synchronized
    fun getWorkEvent() = this.currentWorkEvent

    fun query(
        resourceName: String,
        projection: Array<String>,
        selection: String,
        selectionArgs: Array<String>,
        sortOrder: String
    ): Cursor? {
        // Passes the arguments straight through; the caller owns the returned cursor and must
        // close it.
        return contentResolver.query(getResourceUri(resourceName), projection, selection, selectionArgs, sortOrder)
    }

    /**
     * Returns rows with docID above startDocId, newest first, each as a map from projection name
     * to text value.
     */
    fun queryDmpData(resourceName: String, projection: Array<String>, startDocId: Long): List<HashMap<String, String>> {
        PsnLog.info(
            TAG,
            "queryDmpData resourceName:${resourceName} projection\uff1a${projection} startDocId: ${startDocId}"
        )
        val result = ArrayList<HashMap<String, String>>()
        val sortOrder = "docID DESC"
        val where = "docID>?"
        val selection = arrayOf(startDocId.toString())
        val cursor =
            contentResolver.query(getResourceUri(resourceName), projection, where, selection, sortOrder)
                ?: return emptyList()
        val stride = projection.size
        // Column indexes are looked up once, in projection order; a missing column throws before
        // any row is read, giving an empty list.
        val mapInt = IntArray(stride)
        runCatching {
            for (i in 0 until stride) {
                mapInt[i] = cursor.getColumnIndexOrThrow(projection[i])
            }
            while (cursor.moveToNext()) {
                val map = HashMap<String, String>()
                for (i in 0 until stride) {
                    val index = mapInt[i]
                    // NULL becomes "", integer 42 becomes "42", float 1.5 becomes "1.5", and a
                    // blob becomes Base64 with no line breaks.
                    val value = when (cursor.getType(index)) {
                        Cursor.FIELD_TYPE_NULL -> ""
                        Cursor.FIELD_TYPE_INTEGER -> {
                            cursor.getLong(index).toString()
                        }

                        Cursor.FIELD_TYPE_FLOAT -> {
                            cursor.getDouble(index).toString()
                        }

                        Cursor.FIELD_TYPE_STRING -> {
                            cursor.getString(index)
                        }

                        Cursor.FIELD_TYPE_BLOB -> {
                            Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP)
                        }

                        else -> {
                            throw IllegalStateException("No such value type")
                        }
                    }
                    map[projection[i]] = value
                }
                result.add(map)
            }

        }.onFailure {
            PsnLog.errorWithThrowable(TAG, "queryDmpData Exception ${it.message}", it)
        }
        // Runs after runCatching, so the cursor is closed on failure as well.
        cursor.close()
        return result
    }


    /**
     * By default counts distinct identification values among rows with valid = '1' and docID above
     * the single argument the caller passes.
     */
    fun queryIncrementCount(
        resourceName: String,
        projection: Array<String>? = arrayOf("COUNT(DISTINCT identification) AS count"),
        selection: String? = "docID>? AND valid = '1'",
        selectionArgs: Array<String>? = null
    ): Int {
        PsnLog.debug(TAG, "queryIncrementCount :${Arrays.toString(selectionArgs)}")
        val cursor = contentResolver.query(getResourceUri(resourceName), projection, selection, selectionArgs, null)
        var resultCount = 0
        runCatching {
            // A null cursor, no rows or a failure leaves the result at 0.
            if (cursor != null && cursor.moveToFirst()) {
                // Matches the "count" alias in the default projection; a custom projection needs a
                // column named count.
                val columnIndex = cursor.getColumnIndex("count")
                resultCount = cursor.getInt(columnIndex)
            }
        }.onFailure {
            PsnLog.error(TAG, "queryDmpData Exception ${it.message}")
        }
        cursor?.close()
        return resultCount
    }

}
