package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

/**
 * 上传用户数据请求结构
 *
 * @property requestID 本次请求的ID
 * @property sourceDataList 上传的数据源的集合
 */
@Keep
data class UploadUserDataRequest(
    val requestID: String,
    val sourceDataList: List<SourceData>
)
