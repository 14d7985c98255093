/*
 * Builds the search-fields JSON for a resource. It adds one entry per configured tokenize
 * strategy, each on the same field with boost 1.0, and combines them with UnionFieldStrategy.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rus.RUSManager
import org.json.JSONArray
import org.json.JSONObject

object SearchFieldsJsonBuilder {
    fun buildSearchFieldsJson(resource: String): JSONObject {
        val json = JSONObject()
        val searchFields = JSONArray()
        val searchStrategies = RUSManager.getInstance().rusConfig.aiSearchConfig.tokenizeStrategies
        // With no chunk config for the resource, the result is an empty object with no
        // searchFields or fieldRelation keys.
        val chunkConfig = ConfigManager.getInstance().getChunkconfig(resource) ?: return json
        // Takes the first search-on config that is not doc level. If there is none, fieldName is
        // null, and org.json drops a key put with a null value, so every entry then lacks
        // fieldName.
        val fieldName = chunkConfig.searchOnConfigs?.firstOrNull { !it.isDocLevel() }?.fieldName
        searchStrategies.forEach {
            searchFields.put(JSONObject().apply {
                put("strategy", it)
                put("fieldName", fieldName)
                put("fieldBoost", 1.0)
            })
        }
        json.put("searchFields", searchFields)
        json.put("fieldRelation", "UnionFieldStrategy")
        return json
    }
}
