/*
 * Exposes one searchable settings entry for AI search to the system Settings search index, but
 * only on SDK 35 or newer; older SDKs get an empty cursor with no columns. queryRawData supplies
 * the entry's row: its title, launch intent and keywords. queryNonIndexableKeys hides that same
 * entry by returning its key when the feature is unsupported, the user has turned it off, or the
 * user is not the system user. Both queries read the provider's context and produce no row when it
 * is null.
 */
package com.oplus.oss.provider

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import com.oplus.os.OplusBuild
import com.oplus.oss.R
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.Version
import com.oplus.oss.util.DebugLogger
import com.oplus.wrapper.provider.SearchIndexablesContract
import com.oplus.wrapper.provider.SearchIndexablesProvider

class AIASkSearchIndexableProvider : SearchIndexablesProvider() {
    companion object {
        const val TAG = "AIASkSearchIndexableProvider"
        const val TARGET_COLOR_OS_VERSION = "16.0.0"
        const val AI_SEARCH_KEY = "key_dmp_ai_search"
        const val AI_SEARCH_SETTING = "com.oplus.dmp.aiask.disable"
        const val AI_SEARCH__ACTIVITY_NAME = "com.oplus.oss.common.ai.ui.setting.AiAskSettingActivity"
        const val AI_SEARCH_PACKAGE = "com.oplus.dmp"
        const val AI_SEARCH__ACTIVITY_ACTION = "com.oplus.dmp.action.AI_ASK_SETTING"
    }

    override fun onCreate(): Boolean {
        DmpLog.info(TAG, "onCreate")
        return true
    }

    /**
     * Joins the two resource strings with ";" into one screen-title value, with the outer title
     * first.
     */
    private fun getScreenTitle(context: Context): String {
        return "${context.getString(R.string.ai)};${context.getString(R.string.ai_search)}"
    }

    /**
     * Reads the system setting as an int. When it was never written, the method reports 0, which
     * queryNonIndexableKeys treats as enabled; only a stored 1 counts as disabled.
     */
    private fun getSettingData(context: Context): Int {
        return try {
            Settings.System.getInt(context.contentResolver, AI_SEARCH_SETTING)
        } catch (_: Settings.SettingNotFoundException) {
            0
        }
    }

    /**
     * Reports true for any user that is not the system user. If the lookup throws, including the
     * cast failing when the context is null, it reports false, so the entry is not hidden for that
     * reason.
     */
    private fun isGuestUser(): Boolean {
        return try {
            val systemUser = (context?.getSystemService(Context.USER_SERVICE) as UserManager).isSystemUser
            DmpLog.debug(TAG, "isGuestUser get USER_SERVICE success")
            !systemUser
        } catch (_: Throwable) {
            DmpLog.error(TAG, "isGuestUser get USER_SERVICE failure")
            false
        }

    }

    private fun isOS16(): Boolean {
        val colorOSVERSION = OplusBuild.VERSION.RELEASE
        return Version(colorOSVERSION) >= Version(TARGET_COLOR_OS_VERSION)
    }

    /**
     * No XML resources are indexed. On SDK 35+ the cursor has the standard columns but no rows, so
     * callers can still read the column layout.
     */
    override fun queryXmlResources(projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(arrayOfNulls<String>(0))
        if (Build.VERSION.SDK_INT >= 35) {
            return MatrixCursor(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS)
        }
        return cursor
    }

    override fun queryRawData(projection: Array<out String>?): Cursor {
        var cursor = MatrixCursor(arrayOfNulls<String>(0))
        if (Build.VERSION.SDK_INT >= 35) {
            cursor = MatrixCursor(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS)
            context?.let { context ->
                val ref = arrayOfNulls<Any>(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS.size)
                ref[SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE] = context.getString(R.string.ai_search)
                ref[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION] = AI_SEARCH__ACTIVITY_ACTION
                ref[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE] = AI_SEARCH_PACKAGE
                ref[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS] = AI_SEARCH__ACTIVITY_NAME
                // This key must match the one queryNonIndexableKeys emits, so that the entry it
                // indexes here can later be hidden.
                ref[SearchIndexablesContract.COLUMN_INDEX_RAW_KEY] = AI_SEARCH_KEY
                ref[SearchIndexablesContract.COLUMN_INDEX_RAW_SCREEN_TITLE] = getScreenTitle(context)
                ref[SearchIndexablesContract.COLUMN_INDEX_RAW_KEYWORDS] = context.getString(R.string.ai_setting_search_keyword)
                cursor.addRow(ref)
            }
        }
        return cursor
    }

    override fun queryNonIndexableKeys(projection: Array<out String>?): Cursor {
        var cursor = MatrixCursor(arrayOfNulls<String>(0))
        if (Build.VERSION.SDK_INT >= 35) {
            cursor = MatrixCursor(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS)
            context?.let { context ->
                val isFeatureEnable = DMPInfo.getInstance().isAiAskSupported()
                // The entry is hidden when the setting equals 1. A missing setting reads as 0, so
                // it stays visible.
                val isSettingEnable = getSettingData(context) != 1
                DebugLogger.debug(
                    TAG,
                    "queryNonIndexableKeys featureEnable=$isFeatureEnable settingEnable=$isSettingEnable"
                )
                // Any single failing condition adds the key. For example, a supported feature on
                // the system user with the setting at 1 still returns one row holding
                // AI_SEARCH_KEY.
                if (!isFeatureEnable || !isSettingEnable || isGuestUser()) {
                    val ref = arrayOfNulls<Any>(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS.size)
                    ref[SearchIndexablesContract.COLUMN_INDEX_NON_INDEXABLE_KEYS_KEY_VALUE] = AI_SEARCH_KEY
                    cursor.addRow(ref)
                }
            }
        }
        return cursor
    }
}
