/*
 * Serves a single call method that reports the AI Ask visibility flag. All data operations are
 * inert stubs.
 */
package com.oplus.oss.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog

private const val TAG = "DMPVisibilityProvider"
private const val SETTINGS_VISIBLE_ITEM_KEY = "com.oplus.settings.item_visible"
private const val CALL_PERMISSION = "com.oplus.permission.safe.SETTINGS"

/**
 * Tells Settings whether the AI Ask settings item is shown: a call with method
 * [SETTINGS_VISIBLE_ITEM_KEY] from a caller holding [CALL_PERMISSION] returns that flag under the
 * same key.
 */
class DMPVisibilityProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // A null context also refuses the call, since the permission check then yields null and
        // that does not equal PERMISSION_GRANTED.
        if (method != SETTINGS_VISIBLE_ITEM_KEY ||
            context?.checkCallingPermission(CALL_PERMISSION) != PackageManager.PERMISSION_GRANTED
        ) {
            DmpLog.info(TAG, "call refused, method:$method")
            return null
        }
        // Visibility reflects only whether the device supports AI Ask, not any user setting.
        val visible = DMPInfo.getInstance().isAiAskSupported()
        return Bundle().apply { putBoolean(SETTINGS_VISIBLE_ITEM_KEY, visible) }
    }

    /**
     * Queries, type lookups and writes are not supported. They return null or 0 affected rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
