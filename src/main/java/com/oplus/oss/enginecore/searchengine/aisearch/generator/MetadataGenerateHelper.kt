/*
 * Caches data derived from the ids in a sync cursor, keyed by query id and resource. For calendar
 * it keeps a map from series origin id to formatted last dates. For calendar and calendarTodo it
 * keeps the set of ids the content provider no longer returns as undeleted rows. cacheSyncCursor
 * fills both caches and then rewinds the cursor, while getCachedObject, hasCachedId and
 * removeCached later read or drop entries. A single lazily created instance is shared across
 * callers.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.provider.CalendarContract
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils.formatEpochMillis
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter
import java.util.concurrent.ConcurrentHashMap

class MetadataGenerateHelper {
    /**
     * Keyed queryId, then resource. A resource whose object computes to null gets no entry and is
     * recomputed on each call.
     */
    private val objectCache: ConcurrentHashMap<String, MutableMap<String, Any?>> = ConcurrentHashMap()
    private val idCache: ConcurrentHashMap<String, MutableMap<String, Set<String>>> = ConcurrentHashMap()

    fun cacheSyncCursor(queryId: String, cursor: AISearchSyncCursor) {
        val resource = cursor.getResource()
        // Reads from the cursor's current position to the end, so rows already passed are missed;
        // rows without an id column or with an empty id are skipped.
        val idList = generateSequence { if (cursor.moveToNext()) cursor else null }
            .mapNotNull { row ->
                val columnIndex = row.getColumnIndex("id")
                if (columnIndex != -1) row.getString(columnIndex).takeIf { !it.isNullOrEmpty() } else null
            }
            .toList()
        // computeIfAbsent keeps the first result for each query and resource, so a later cursor
        // for the same pair does not refresh it.
        objectCache.computeIfAbsent(queryId) { LinkedHashMap() }.computeIfAbsent(resource) {
            when (resource) {
                "calendar" -> queryCalendarMetadata(idList)
                else -> null
            }
        }
        objectCache[queryId]?.getOrDefault(resource, null)?.let { DmpLog.debug(TAG, "$resource -> $it") }

        idCache.computeIfAbsent(queryId) { LinkedHashMap() }.computeIfAbsent(resource) {
            when (resource) {
                "calendar" -> filterExistingCalendarEvents(idList).toHashSet()
                "calendarTodo" -> filterExistingResourceEvents(resource, idList).toHashSet()
                else -> mutableSetOf()
            }
        }

        // Rewinds to before the first row so the next reader of this cursor sees every row again.
        cursor.moveToPosition(-1)
    }

    private fun filterExistingResourceEvents(resourceName: String, ids: List<String>): List<String> {
        // An empty list returns early, which also avoids building an empty IN () clause.
        if (ids.isEmpty()) return emptyList()

        val resolver = ContextUtils.getContext().contentResolver
        val existingIds = mutableSetOf<String>()
        val projection = arrayOf("_id")
        val selection = "_id IN (${ids.joinToString(",")}) AND deleted=0"

        val queryUri = ConfigManager.getInstance().getResourceConfig(resourceName).accessMode.baseUri
        resolver.query(queryUri, projection, selection, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0).toString()
                existingIds.add(id)
            }
        }
        // Keeps the ids the provider did not return with deleted=0, that is, ids missing or marked
        // deleted; e.g. ids [1,2,3] with rows 1 and 3 found yield [2].
        return ids.filter { it !in existingIds }
    }

    /**
     * Gives the same kind of result as filterExistingResourceEvents, but checks against the
     * Calendar events table.
     */
    private fun filterExistingCalendarEvents(eventIds: List<String>): List<String> {
        if (eventIds.isEmpty()) return emptyList()

        val resolver = ContextUtils.getContext().contentResolver
        val existingIds = mutableSetOf<String>()
        val projection = arrayOf(CalendarContract.Events._ID)

        val selection = "${CalendarContract.Events._ID} IN (${eventIds.joinToString(",")}) AND deleted = 0"

        resolver.query(CalendarContract.Events.CONTENT_URI, projection, selection, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0).toString()
                existingIds.add(id)
            }
        }

        return eventIds.filter { it !in existingIds }
    }

    private fun queryCalendarMetadata(eventIds: List<String>): Map<String, List<String>> {
        DmpLog.debug(TAG, "ids $eventIds")

        // No ids (no calendar hit) look up no series: as a null cursor, an empty map.
        val resultCursor = if (eventIds.isEmpty()) null else MetaInfoTableAdapter.getCalendarSeriesCursor(eventIds.toTypedArray())
        if (resultCursor == null) {
            DmpLog.debug(TAG, "no calendar extension")
            return emptyMap()
        }

        // use closes the cursor. Rows count only when both columns hold non-empty values, and
        // dates are grouped by origin id in row order; e.g. rows (A,t1),(A,t2),(B,t3) give A ->
        // [t1, t2] and B -> [t3], each date passed through formatEpochMillis.
        return resultCursor.use { cursor ->
            generateSequence {
                cursor.takeIf { it.moveToNext() }
            }.mapNotNull { row ->
                val originIdIndex = row.getColumnIndex("originIdCom")
                val lastDateIndex = row.getColumnIndex("lastDateCom")
                if (originIdIndex != -1 && lastDateIndex != -1) {
                    val originId = row.getString(originIdIndex)?.takeIf { it.isNotEmpty() }
                    val lastDate = row.getString(lastDateIndex)?.takeIf { it.isNotEmpty() }
                    val normalizedDate = lastDate?.let { it.formatEpochMillis() }
                    if (originId != null && normalizedDate != null) {
                        originId to normalizedDate
                    } else null
                } else null
            }.groupByTo(mutableMapOf(), keySelector = { it.first }) { it.second }
        }
    }

    fun getCachedObject(queryId: String, resource: String): Any? {
        return objectCache[queryId]?.getOrDefault(resource, null)
    }

    fun hasCachedId(queryId: String, resource: String, id: String): Boolean {
        // Returns false when the query, the resource or the id is not cached.
        return idCache[queryId]?.get(resource)?.contains(id) == true
    }

    fun removeCached(queryId: String, resource: String) {
        // Drops only this resource; the query's inner maps stay, even when empty.
        objectCache[queryId]?.remove(resource)
        idCache[queryId]?.remove(resource)
    }

    companion object {
        private const val TAG = "MetadataGenerateHelper"
        /**
         * Created on first access; lazy's default mode synchronizes that creation.
         */
        val instance: MetadataGenerateHelper by lazy { MetadataGenerateHelper() }
    }
}
