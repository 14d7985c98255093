package com.oplus.oss.common.utils.localapp

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog

/**
 * Utility for querying app alias information from Launcher preference provider
 */
object LauncherAppAliasUtil {

    private const val TAG = "LauncherAppAliasUtil"
    /**
     * Reading this provider needs launcher settings permission. Denial is caught below and yields
     * an empty list.
     */
    private const val PREFERENCE_PROVIDER_URI =
        "content://com.android.launcher.OplusFavoritesProvider/desktopappedit"
    private const val COLUMN_TITLE = "title"
    private const val COLUMN_COMPONENT_NAME = "componentName"

    /**
     * Queries the launcher preference provider for app alias information
     *
     * @param userId only aliases of this user are returned
     * @return List of LauncherAppAlias objects containing app alias data
     */
    fun queryAliases(userId: Int): List<LauncherAppAlias> {
        val aliasList = mutableListOf<LauncherAppAlias>()
        try {
            val context = ContextUtils.getContext()
            val contentResolver: ContentResolver = context.contentResolver
            val uri = Uri.parse(PREFERENCE_PROVIDER_URI)
            // All rows and columns are fetched, and the user filter is applied in code. A null
            // cursor yields an empty list.
            val cursor: Cursor? = contentResolver.query(
                uri,
                null, // Projection: null means all columns
                null, // Selection: null for all rows
                null, // Selection args
                null  // Sort order
            )
            cursor?.use {
                val columnNames = it.columnNames
                columnNames.joinToString()
                while (it.moveToNext()) {
                    val title = it.getColumnString(COLUMN_TITLE)
                    val componentName = it.getColumnString(COLUMN_COMPONENT_NAME)
                    // A row missing either column is logged and skipped without aborting the rest.
                    if (title != null && componentName != null) {
                        val alias = parseAlias(componentName, title)
                        // The user id is compared as text, so 0 must match the string "0".
                        if (alias != null && alias.userId == userId.toString()) {
                            aliasList.add(alias)
                        }
                    } else {
                        DmpLog.error(TAG, "Required columns not found")
                    }
                }
            }
        } catch (e: SecurityException) {
            DmpLog.error(TAG, "Permission denied! Check if these permissions are declared:")
            DmpLog.error(TAG, " - com.oplus.launcher.permission.READ_SETTINGS")
            DmpLog.error(TAG, " - android.permission.READ_SETTINGS")
            return emptyList()
        }
        return aliasList
    }

    /**
     * Extension function to safely get string from cursor by column name
     */
    fun Cursor.getColumnString(columnName: String): String? {
        val columnIndex = getColumnIndex(columnName)
        // getColumnIndex returns -1 for an absent column.
        return if (columnIndex != -1) getString(columnIndex) else null
    }

    /**
     * Parses componentName string into LauncherAppAlias object.
     * Format: "packageName_className_userId"
     *
     * @param componentName The component name string
     * @param title The app title
     * @return Parsed LauncherAppAlias or null if parsing fails
     */
    fun parseAlias(componentName: String, title: String): LauncherAppAlias? {
        // Splits on every underscore. The first part is the package, the last part is the user id,
        // and the parts between are joined back into the class name, so "p_My_Act_0" gives My_Act.
        val parts = componentName.split("_")
        return if (parts.size >= 3) {
            val packageName = parts[0]
            val className = parts.subList(1, parts.size - 1).joinToString("_")
            val userId = parts[parts.size - 1]
            LauncherAppAlias(packageName, title, className, userId)
        } else {
            DmpLog.error(TAG, "Invalid component format: $componentName")
            null
        }
    }
}
