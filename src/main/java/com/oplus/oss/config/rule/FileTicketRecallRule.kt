package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 文件发票召回规则：查询关键词、文件后缀与最大分块大小
 *
 */
data class FileTicketRecallRule(
    @SerializedName("ticketQueryKeywords")
    val ticketQueryKeywords: String,
    @SerializedName("fileSuffix")
    val fileSuffix: String,
    @SerializedName("maxChunkSize")
    val maxChunkSize: Int
)
