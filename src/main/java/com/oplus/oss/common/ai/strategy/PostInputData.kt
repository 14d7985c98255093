/*
 * Carries resources, IDs and metadata plus optional cursors, query parameters and cloud data; the
 * lists default to empty and the optional fields to null.
 */
package com.oplus.oss.common.ai.strategy

import android.database.Cursor
import android.os.Bundle
import com.google.gson.JsonArray
import com.oplus.oss.enginecore.base.FieldStore

data class PostInputData(
    val resources: List<String> =  emptyList(),
    val docIDs: List<String> = emptyList(),
    val chunkIDs: List<String> = emptyList(),
    val metaDatas: List<FieldStore?> = emptyList(),
    val probeResult: List<String>? = null,
    val cursorList: List<Cursor>? = null,
    val keywords: List<String>? = null,
    val queryParams: Bundle? = null,
    val query2Terms: HashMap<String, HashSet<String>>? = null,
    val cloudData: Map<String, JsonArray>? = null,
    val caller: String? = null, // query package name
) : StrategyData() {
    /**
     * Declared in the body, so data class equals, hashCode and copy ignore it.
     */
    var queryIntent: String? = null
}
