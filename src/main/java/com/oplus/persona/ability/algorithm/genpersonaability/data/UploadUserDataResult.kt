package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

/**
 * 上传用户数据接口返回的结构
 *
 * @property code 状态码
 * @property message 返回信息
 * @property requestID 本次请求的ID
 * @property data PollID，标签轮询结果标识
 */
@Keep
data class UploadUserDataResult(
    val code: Int,
    val message: String,
    val requestID: String,
    val data: PollID
)
