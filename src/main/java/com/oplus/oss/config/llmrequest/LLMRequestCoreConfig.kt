/*
 * Gson binding for the LLM request JSON: top-level header and metaData lists plus a dataType
 * string. Each list entry names a source, an optional dest, and an optional processor class and
 * method. The lists keep their null initial values when the JSON leaves them out.
 */
package com.oplus.oss.config.llmrequest

import com.google.gson.annotations.SerializedName

/** RAG中，LLM兜底请求配置文件和JavaBean对象映射  */
class LLMRequestCoreConfig {
    /** 单个Query的信息  */
    @SerializedName("header")
    var header: MutableList<Header?>? = null

    /** 全局信息  */
    @SerializedName("metaData")
    var metaData: MutableList<MetaData?>? = null

    /** 业务类型  */
    @SerializedName("dataType")
    var dataType: String = ""


    /** 单个Query配置文件配置  */
    data class Header(
        /** 初始Query，或经过前处理后的Query  */
        @SerializedName("source") val source: String = "",
        /** 目标，对应不同的请求内容  */
        @SerializedName("dest") val dest: String? = null,
        /** 对应的Processor类名  */
        @SerializedName("processorClass") val processorClass: String? = null,
        /** Processor方法名  */
        @SerializedName("processorMethod") val processorMethod: String? = null
    )


    /**
     * Same fields as Header, except that source has no default value, so every MetaData built from
     * Kotlin code must pass one.
     */
    data class MetaData(
        /** 初始Query，或经过前处理后的Query  */
        @SerializedName("source") val source: String,
        /** 目标，对应不同的请求内容  */
        @SerializedName("dest") val dest: String? = null,
        /** 对应的Processor类名  */
        @SerializedName("processorClass") val processorClass: String? = null,
        /** Processor方法名  */
        @SerializedName("processorMethod") val processorMethod: String? = null
    )
}
