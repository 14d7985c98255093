package com.oplus.oss.enginecore.searchengine.aisearch

import android.content.Intent
import android.os.Bundle

/**
 * AI Search 结果回调接口
 *
 * 用于将检索结果异步返回给调用方。
 */
interface ResultCallback {
    /**
     * 检索结果回调
     *
     * @param errorCode 错误码，0 表示成功
     * @param content 检索结果内容
     * @param docInfo 文档信息
     * @param isCompleted 是否已完成
     * @param errorMsg 错误信息
     * @param queryId 查询标识
     * @param action 附加的 Intent 信息
     * @param extra 附加数据
     */
    fun onResult(errorCode: Int, content: String, docInfo: String, isCompleted: Boolean, errorMsg: String, queryId: String?, action: Intent? = null, extra: Bundle? = null)
}
