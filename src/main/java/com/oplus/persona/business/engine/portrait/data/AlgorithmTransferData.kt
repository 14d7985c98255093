package com.oplus.persona.business.engine.portrait.data

import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData

/**
 * 算法传输数据类
 *
 * 包含用户信息、时间戳和源数据列表。
 *
 * @property time 时间戳。
 * @property user 用户信息。包含用户ID、Token和设备ID等用户认证信息。
 * @property sourceDataList 源数据列表。
 */
data class AlgorithmTransferData(
    val time: Long,
    val user: User,
    val sourceDataList: List<SourceData>
)
