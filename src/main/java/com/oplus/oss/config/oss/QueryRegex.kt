package com.oplus.oss.config.oss

import com.google.gson.annotations.SerializedName

/**
 * 用户提问的分析的结构体
 */
data class QueryRegex(

    //提问的正则表达式
    @SerializedName("regex")
    val regex: String,

    //资源组索引信息
    @SerializedName("resourceGroupIndex")
    val resourceGroupIndex: Int,

    //提问内容组索引信息
    @SerializedName("contentGroupIndex")
    val contentGroupIndex: Int,

    //用户查询索引信息
    @SerializedName("queryGroupIndex")
    val queryGroupIndex: Int,

    //支持的资源信息
    @SerializedName("resources")
    val resources: MutableList<String>
)
