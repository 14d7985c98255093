/*
 * Exposes read-only metadata queries by resource. The URI's first path segment, plus "#fragment"
 * when the URI has a fragment, names a resource that ConfigManager maps to an id.
 * MetaInfoTableAdapter then answers the query for that id with the caller's projection, selection
 * and sort order. Insert, update, delete and getType do nothing.
 */
package com.oplus.oss.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter

private const val TAG = "PersonalizationProvider"

class PersonalizationProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        DmpLog.debug(TAG, "onCreate")
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Only SQLiteException is caught and turned into a null cursor. Any other exception from
        // the lookup or the adapter reaches the caller.
        return try {
            queryInternal(uri, projection, selection, selectionArgs, sortOrder)
        } catch (e: SQLiteException) {
            DmpLog.error(TAG, "query error: ${e.message}")
            null
        }
    }

    private fun queryInternal(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        DmpLog.info(TAG,"query, projection:${projection.contentToString()}, uri:$uri")
        val pathSegments = uri.pathSegments
        if (pathSegments.isNullOrEmpty()) {
            DmpLog.error(TAG,"uri must have resource!")
            return null
        }
        // Only the first segment names the resource, and later segments are ignored. For example,
        // a URI with path /notes/x and fragment "v2" resolves the resource "notes#v2".
        var resource = pathSegments[0]
        val fragment = uri.fragment
        if (!fragment.isNullOrEmpty()) {
            resource += "#$fragment"
        }
        val resourceId = ConfigManager.getInstance().getResourceId(resource)
        // A resource with no configured id gives null, just like a URI with no path.
        if (resourceId == -1) {
            // Unsupported resource
            DmpLog.error(TAG,"The resource is invalid. Ensure it's a legal resource.")
            return null
        }

        return MetaInfoTableAdapter.getMetaData(resourceId, projection, selection, selectionArgs, sortOrder)
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
