/*
 * Holds one JSON response that Gson maps onto properties by their SerializedName keys, and fills
 * the BaseData contract through choices, code, msg and requestID.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

/**
 * JSON key dataType lands in resource, and finish_reason in finishReason, so those property names
 * differ from the wire.
 */
data class Data(
    @SerializedName("choices")
    override val choices: List<Choice>? = null,

    @SerializedName("riskCheck")
    val riskCheck: RiskCheck? = null,

    @SerializedName("code")
    override val code: Int = 0,

    @SerializedName("msg")
    override val msg: String = "",

    @SerializedName("outputText")
    val outputText: String? = "",

    @SerializedName("finish_reason")
    val finishReason: Int? = null,

    @SerializedName("timeStamp")
    val timeStamp: Long? = null,

    @SerializedName("index")
    val index: String? = "",

    @SerializedName("chunkID")
    val chunkID: String? = "",

    @SerializedName("dataType")
    val resource: String? = null,

    @SerializedName("requestID")
    override val requestID: String? = null

) : BaseData
