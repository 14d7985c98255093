/*
 * Models the JSON mix search request that the parser deserializes with Gson and then reads for
 * index, query, topK, cosLimit and structured request info. The no-arg constructor lets Gson keep
 * the field defaults when the JSON omits a key.
 */
package com.oplus.oss.server.search

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.oplus.oss.common.GsonHelper
import org.json.JSONException
import org.json.JSONObject

@Keep
class MixSearchRequest {
    @SerializedName("cosLimit")
    var cosLimit: Float? = null

    @SerializedName("index")
    lateinit var index: String

    @SerializedName("passthroughCount")
    var passthroughCount: Int = 0

    @SerializedName("originQuery")
    lateinit var query: String

    @SerializedName("structuredRequestInfo")
    var requestInfo: Map<String, Any>? = null

    @SerializedName("searchStrategies")
    var searchStrategies: List<MixSearchParam>? = null

    @SerializedName("type")
    var searchType: String? = null

    @SerializedName("vectorQuery")
    var vectorQuery: String? = null

    /**
     * A value of -1 means no topK was given, so the parser leaves vector strategy topK untouched.
     */
    @SerializedName("topK")
    var topK: Int = -1

    @SerializedName("version")
    var apiVersion: Int = 5

    constructor()

    constructor(index: String, query: String) {
        this.index = index
        this.query = query
    }

    /**
     * Serves as the params digest: the request re-serialized to JSON without any columnNames key,
     * with a JSON error rethrown unchecked.
     */
    val sign: JSONObject
        get() {
            try {
                val json = JSONObject(
                    GsonHelper.toJson(this)
                )
                if (json.has("columnNames")) {
                    json.remove("columnNames")
                }
                return json
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }
}
