package com.oplus.oss.common.ai

import com.oplus.oss.common.ai.ability.LocalSearchClientImpl
import com.oplus.oss.common.ai.data.QueryClassifyData
import com.oplus.oss.enginecore.searchengine.aisearch.BillQueryIntent
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillIntentRequest

/**
 * 本项目与AISearch的交互入口服务类
 */
interface AiSearchService {

    /**
     * 查询ai search是否支持
     */
    fun isSupported(): Boolean

    /**
     * 查询ai search是否已初始化
     */
    fun isInitialized(): Boolean

    /**
     * 准备ai search
     */
    fun prepare()

    /**
     * 查询ai search是否就绪
     */
    fun isReady(): Boolean

    /**
     * 查询ai search是否启用
     */
    fun isEnabled(): Boolean

    /**
     * 设置是否允许执行更新
     */
    fun setUpdateEnabled(enableExecuteUpdate: Boolean): Boolean

    /**
     * 检查ai search是否可以更新
     */
    fun checkUpdate(): Boolean

    /**
     * 查询ai search状态
     */
    fun getStatus(): Int

    /**
     * 查询ai search是否设置为启动状态
     */
    fun isRunning(): Boolean

    /**
     * 清除指定资源
     */
    fun clearResource(resource: String)

    /**
     * 执行ai search查询，结果通过回调返回
     */
    fun search(name: String, text: String, resultCallback: AIClientCallback, isCancelable: Boolean)

    /**
     * 按来源执行ai search查询，结果通过回调返回
     */
    fun searchWithSource(name: String, text: String, resultCallback: AIClientCallback, source: String)

    /**
     * 返回ai search版本号
     */
    fun getVersionCode(): Int?

    /**
     * 返回ai search版本
     */
    fun getVersion(): String?

    /**
     * 返回模型名称
     */
    fun getModelName(): String

    /**
     * 计算字符串的embedding
     */
    fun embedding(text: String, shouldCache: Boolean = false, taskType: Int = 0): LocalSearchClientImpl.EmbeddingVector?

    /**
     * 批量计算字符串的embedding
     */
    fun searchBatch(text: Array<out String>): List<LocalSearchClientImpl.EmbeddingVector>?

    /**
     * 查询text中chi class
     */
    fun classifyQuery(classifyName: String, text: MutableMap<String, Any>): QueryClassifyData?

    /**
     * 评估查询
     */
    fun evaluateQuery(classifyName: String, status: MutableMap<String, Any>): Boolean?

    /**
     * 查询账单查询功能意图
     */
    fun recognizeBillIntent(billIntentRequest: BillIntentRequest): BillQueryIntent?
}
