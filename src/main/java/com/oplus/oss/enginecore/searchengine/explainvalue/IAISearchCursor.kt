package com.oplus.oss.enginecore.searchengine.explainvalue

/**
 * Read-only view of the request limits and the resource a cursor serves.
 */
interface IAISearchCursor {
    /**
     * 获取资源标识
     *
     * @return 资源名
     */
    fun getResource(): String

    /**
     * 获取通信侧传入的最大操作数
     *
     * @return 返回最大的操作数
     */
    fun getMaxCount(): Int

    /**
     * 获取通信侧上限数量
     *
     * @return 通信侧传入的最终展示数量
     */
    fun getLimitCount(): Int

    /**
     * 获取通信侧上限优先展示数量
     *
     * @return 返回提前优先的显示数量
     */
    fun getHighPriorCnt(): Int

    /**
     * 获取通信侧上限指示，元服务是否需要使用到本地的 cursor 数据
     *
     * @return 元服务判断是否需要取本地内容的指示
     */
    fun isKeepLocalData(): Boolean
}
