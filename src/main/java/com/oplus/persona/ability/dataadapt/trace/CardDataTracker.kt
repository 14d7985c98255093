/*
 * Reports card-related tracking events by turning a success flag and an optional error code into a
 * parameter map, then handing it to trackCommon from BaseDataTracker under a fixed event name for
 * each method. Each method puts success as "true" or "false" and adds error_code only when a code
 * is given, so a null code leaves that key out. A shared instance is created lazily in the
 * companion object.
 */
package com.oplus.persona.ability.dataadapt.trace

/**
 * 卡包相关埋点工具。
 *
 */
class CardDataTracker : BaseDataTracker() {

    /**
     * 相册卡包数据提取埋点
     *
     * @param execSuc 操作是否成功
     * @param errorCode 错误码（可选）
     */
    fun trackAlbumCard(execSuc: Boolean, errorCode: String?) {
        val params = linkedMapOf<String, String>().apply {
            put("success", execSuc.toString())
            errorCode?.let { put("error_code", it) }
        }
        trackCommon("album_card", params)
    }

    /**
     * 卡包收集埋点
     *
     * @param execSuc 是否成功
     * @param errorCode 错误码（可选）
     */
    fun trackCardCollector(execSuc: Boolean, errorCode: String? = null) {
        val params = linkedMapOf<String, String>().apply {
            put("success", execSuc.toString())
            errorCode?.let { put("error_code", it) }
        }
        trackCommon("card_collector", params)
    }

    /**
     * 数据挖掘埋点
     *
     * @param execSuc 是否成功
     * @param errorCode 错误码（可选）
     */
    fun trackDataMining(execSuc: Boolean, errorCode: String?) {
        // mutableMapOf also keeps insertion order, so this map is ordered like the other two
        // methods' maps.
        val eventMap = mutableMapOf<String, String>()
        eventMap["success"] = execSuc.toString()
        if (errorCode != null) {
            eventMap["error_code"] = errorCode
        }
        trackCommon("data_mining", eventMap)
    }

    companion object {
        val instance: CardDataTracker by lazy { CardDataTracker() }
    }
}
