package com.oplus.persona.business.engine.portrait.data

/**
 * 上传用户数据传输数据类
 *
 * 包含算法数据和轮询ID。
 *
 * @property algorithmData 算法传输数据，包含用户信息、时间戳和源数据列表。
 * @property pollId 轮询ID。
 */
data class UploadUserDataTransferData(
    val algorithmData: AlgorithmTransferData,
    val pollId: String
)
