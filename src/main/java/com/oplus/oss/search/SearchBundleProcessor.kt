package com.oplus.oss.search

import android.database.Cursor
import android.os.Bundle
import com.oplus.oss.server.SearchService
import com.oplus.oss.server.impl.BundleHandler

class SearchBundleProcessor : BundleHandler {
    /**
     * Answers the request the "search" route takes (SearchService), the rows of its cursor under
     * "results", one Bundle per row keyed by column name. No cursor gives an empty Bundle.
     */
    override fun call(method: String?, extras: Bundle?): Bundle {
        val result = Bundle()
        SearchService().call(method, extras)?.use { cursor ->
            val rows = ArrayList<Bundle>()
            while (cursor.moveToNext()) {
                val row = Bundle()
                for (i in 0 until cursor.columnCount) {
                    val name = cursor.getColumnName(i)
                    when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_INTEGER -> row.putLong(name, cursor.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> row.putDouble(name, cursor.getDouble(i))
                        Cursor.FIELD_TYPE_BLOB -> row.putByteArray(name, cursor.getBlob(i))
                        Cursor.FIELD_TYPE_STRING -> row.putString(name, cursor.getString(i))
                    }
                }
                rows.add(row)
            }
            result.putParcelableArrayList("results", rows)
        }
        return result
    }

}
