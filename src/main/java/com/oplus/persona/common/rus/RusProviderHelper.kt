/*
 * Queries the ROM update content provider for the newest row of a named configuration whose
 * version is above the caller's, and returns its version and xml text as a pair. A null result
 * covers no newer row, missing columns, a null cursor, or any thrown error, which is logged.
 * RusConfigManager then falls back to its cached copy.
 */
package com.oplus.persona.common.rus

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.net.Uri
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog

/**
 *
 *
 * RUS提供者调用类
 */
object RusProviderHelper {
    private const val TAG = "RusProviderHelper"
    private val updateListUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list")
    private val queryColumns = arrayOf("version", "xml")

    @SuppressLint("Range")
    fun queryConfig(configName: String, currentVersion: Long): Pair<Long, String?>? {
        PsnLog.instance.info(TAG, "queryConfig: $configName currentVersion:$currentVersion")
        val app = AppContextHolder.instance.getAppContext()

        val contentResolver: ContentResolver = app.contentResolver
        return try {
            // Sorting by version DESC makes the first row the newest; with currentVersion -1, any
            // row with a version above -1 matches.
            contentResolver.query(
                updateListUri,
                queryColumns,
                "filtername=? and version>?",
                arrayOf(configName, currentVersion.toString()),
                "version DESC"
            )?.use { cursor ->
                var version: Long
                var config: String?
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    val verIndex = cursor.getColumnIndex("version")
                    val configIndex = cursor.getColumnIndex("xml")
                    // getColumnIndex gives -1 for an absent column, so both indices are checked
                    // before reading.
                    if (verIndex >= 0 && configIndex >= 0) {
                        version = cursor.getLong(verIndex)
                        config = cursor.getString(configIndex)
                        // This return leaves queryConfig directly from inside use, which still
                        // closes the cursor.
                        return Pair(version, config)
                    } else {
                        PsnLog.instance.info(
                            TAG,
                            "queryConfig fail configName: $configName verIndex:$verIndex configIndex:$configIndex"
                        )
                    }
                } else {
                    PsnLog.instance.info(TAG, "no Config configName:$configName")
                }
                return null
            }
        } catch (e: Throwable) {
            PsnLog.instance.errorWithThrowable(TAG, "queryConfig fail configName:$configName", e)
            null
        }
    }
}
