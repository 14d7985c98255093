package com.oplus.persona.ability.algorithm.impress.request.query.data

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.impress.request.BaseImpressRequest

/**
 * desc:
 * 通过轮询获取印象请求需要传入轮询所用ID
 */
@Keep
data class PollImpressRequest(
    override val requestID: String,
    override val userId: String,
    override val userToken: String,
    override val accountDeviceId: String,
    override val appPackage: String,
    val pollID: String,
) : BaseImpressRequest()
