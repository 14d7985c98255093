/*
 * Resolves configured class names through ClassConfig and uses reflection either to run a static
 * transform method on a string or to build a BypassSearchProvider for a data type. It also scans a
 * result cursor for the row whose key column matches a value. The row lookup reads the header
 * mappings in the resource's LLM request config to learn which source column maps to the requested
 * destination key.
 */
package com.oplus.oss.bypasssearch

import android.text.TextUtils
import com.oplus.oss.common.ReflectionHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ClassConfig
import com.oplus.oss.config.ConfigManager

internal object BypassStrategyUtil {

    private const val TAG = "BypassStrategyUtil"

    /**
     * Returns data unchanged when no transformer or destination class is given, or when the
     * reflected call returns null or throws IllegalArgumentException. It returns null only when
     * ClassConfig yields an empty class name. The method is found by name with one Array<Any>
     * parameter and invoked statically, with a null receiver.
     */
    fun transformData(data: String, destClsName: String?, transformer: String?): Any? {
        if (transformer.isNullOrEmpty() || destClsName.isNullOrEmpty()) {
            return data
        }
        val transformCls = ClassConfig.getClass(destClsName)
        if (!TextUtils.isEmpty(transformCls)) {
            val method = ReflectionHelper.getMethod(transformCls, transformer, arrayOf(Array<Any>::class.java))
            method?.run {
                // The outer array is spread as the varargs, so the method receives one argument:
                // an array holding data.
                val args = arrayOf<Any>(arrayOf(data))
                try {
                    invoke(null, *args)?.let {
                        return it
                    }
                } catch (e: IllegalArgumentException) {
                    DmpLog.error(TAG, "transformSourceToDes error:" + e.message)
                }
            }
            return data
        }
        return null
    }

    /**
     * Returns null when either argument is null or empty, or when the reflectively built object is
     * not a BypassSearchProvider; the constructor is picked by a single String parameter, which
     * receives type.
     */
    fun createDataProvider(definition: String?, type: String?): BypassSearchProvider? {
        if (definition.isNullOrEmpty() || type.isNullOrEmpty()) {
            return null
        }
        val clsName = ClassConfig.getClass(definition)
        val instance = ReflectionHelper.newInstance(
            clsName,
            arrayOf<Class<out Any?>>(String::class.java),
            arrayOf(type)
        )

        val provider = instance as? BypassSearchProvider
        if (provider == null) {
            DmpLog.report(TAG, "$clsName is invalid")
            return null
        }
        return provider
    }

    fun findRowByDocId(
        docId: String,
        resource: String,
        cursor: SearchResultCursor
    ): HashMap<String, String>? {
        return findRowByKey(docId, "docID", resource, cursor)
    }

    /**
     * For each header mapping whose dest equals key, scans the source cursor from the start and
     * returns the first row whose mapped source column equals value. Every column comes back as a
     * string, with nulls turned into empty strings; a missing source column reads as an empty
     * string. Example: with a mapping from _id to docID, value 42 returns the row whose _id is 42.
     * It returns null when the config has no header or nothing matches.
     */
    fun findRowByKey(
        value: String,
        key: String,
        resource: String,
        cursor: SearchResultCursor
    ): HashMap<String, String>? {
        val headers = ConfigManager.getInstance().getLLMRequestConfig(resource).getLLMRequestCoreConfig()
            ?.header
        headers ?: return null
        for (mapper in headers.filterNotNull()) {
            if (mapper.dest != key) continue
            val curCursor = cursor.resolveSourceCursor()
            // Rewinding makes moveToNext start at row 0, wherever earlier callers left the cursor.
            curCursor.moveToPosition(-1)
            val sourceColumnName = mapper.source
            while (curCursor.moveToNext()) {
                val index = curCursor.getColumnIndex(sourceColumnName)
                val id = if (index != -1) curCursor.getString(index) else ""
                if (value == id) {
                    val row = HashMap<String, String>()
                    for (column in curCursor.columnNames) {
                        val columnIndex = curCursor.getColumnIndex(column)
                        val data = if (curCursor.isNull(columnIndex)) null else curCursor.getString(columnIndex)
                        row[column] = data ?: ""
                    }
                    return row
                }
            }
        }
        return null
    }
}
