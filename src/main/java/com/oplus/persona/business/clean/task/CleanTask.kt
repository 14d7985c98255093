package com.oplus.persona.business.clean.task

/**
 * 清理任务接口，定义清理任务的基本行为
 */
interface CleanTask {
    /**
     * 任务名称
     */
    val name: String

    /**
     * 优先级
     */
    val priority: Int

    /**
     * 初始化
     */
    suspend fun clean()

    /**
     * 使用传入的ID列表执行清理任务
     * @param ids 待清理的ID列表
     */
    suspend fun clean(ids: List<String>)
}
