package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName
import com.google.gson.JsonArray

/**
 * Every property has a default, so there is a no-arg constructor and Gson builds instances
 * by calling it. Absent keys then keep the declared defaults for msg, queryIntent and code.
 * "chunkID" and "chunkId" fill separate lists, and "dataType" fills resource.
 */
data class DataV2(
    @SerializedName("choices")
    override val choices: List<ChoiceV2>? = null,

    @SerializedName("riskCheck")
    val riskCheck: RiskCheck? = null,

    @SerializedName("code")
    override val code: Int = 0,

    @SerializedName("queryIntent")
    val queryIntent: String = "",

    @SerializedName("msg")
    override val msg: String = "",

    @SerializedName("outputText")
    val outputText: String? = "",

    @SerializedName("finish_reason")
    val finishReason: Int? = null,

    @SerializedName("timeStamp")
    val timeStamp: Long? = null,

    @SerializedName("docID")
    val docID: List<String>? = null,

    @SerializedName("chunkID")
    val chunkID: List<String>? = null,

    @SerializedName("chunkId")
    val chunkId: List<String>? = null,

    @SerializedName("dataType")
    val resource: List<String>? = null,

    @SerializedName("requestID")
    override val requestID: String? = null,

    @SerializedName("keyword")
    val keyword: List<String>? = null,

    @SerializedName("duration")
    val duration: Int? = null,

    @SerializedName("probeResult")
    val probeResult: List<String>? = null,

    @SerializedName("rerankResult")
    val rerankResult: RerankResult? = null,

    @SerializedName("stats")
    val stats: LocalSearchStats? = null,

    @SerializedName("cloudData")
    val cloudData: Map<String, JsonArray>? = null,

    @SerializedName("useLongMemory")
    val useLongMemory: Boolean? = null,
): BaseData
