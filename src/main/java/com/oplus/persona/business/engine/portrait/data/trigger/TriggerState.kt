/*
 * Gathers the conditions for starting persona generation and decides whether to trigger. Callers
 * set the public flags. shouldTrigger first checks the preconditions in canTrigger, and only if
 * they pass does it call dataStateProvider. It stores that result in dataState, which the two
 * readiness checks read.
 */
package com.oplus.persona.business.engine.portrait.data.trigger

class TriggerState(
        // 当前账号id
        var userId: String = "",

        // 网络是否有连接
        var netConnected: Boolean = false,

        // Dmp是否空闲
        var dmpIdle: Boolean = false,

        // 是否已执行画像生成
        var triggered: Boolean = false,

        // 时间触发条件状态
        var timeConditionState: TimeConditionState = TimeConditionState(),

        /***
         * dataState 描述画像生成触发器的条件状态集合,触发条件状态更新，同步更新dataState
         */
        private val dataStateProvider: () -> DataState,
) {

    /**
     * Stays null until shouldTrigger gets past canTrigger, so both readiness checks return false
     * before that.
     */
    var dataState: DataState? = null

    fun canTrigger(): Boolean {
        return userId.isNotEmpty() &&
                netConnected &&
                dmpIdle && !triggered &&
                (timeConditionState.isExceedMinInterval || timeConditionState.isExceedMaxInterval)
    }

    /**
     * 有新数据且超过最大更新间隔
     */
    fun isNewDataReady(): Boolean = dataState != null && dataState!!.hasNewData && timeConditionState.isExceedMaxInterval

    /**
     * 新增数据超过一定阈值检查间隔+最短更新间隔
     */
    fun isThresholdReady(): Boolean = dataState != null && dataState!!.isExceedThreshold && timeConditionState.isExceedMinInterval

    /**
     * 是否可以触发用户画像
     */
    fun shouldTrigger(): Boolean {
        if (canTrigger()) {
            dataState = dataStateProvider()
            // Example: an exceeded threshold with only the minimum interval passed triggers, while
            // new data without the maximum interval passed does not.
            return isThresholdReady() || isNewDataReady()
        }
        return false

    }


    override fun toString(): String {
        return "TriggerState(userId='$userId', net=$netConnected, dmpIdle=$dmpIdle, dataState=$dataState, timeConditionState=$timeConditionState, isTrigged=$triggered)"
    }
}
