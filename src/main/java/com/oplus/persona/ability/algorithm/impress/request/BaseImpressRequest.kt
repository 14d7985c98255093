package com.oplus.persona.ability.algorithm.impress.request

import androidx.annotation.Keep

/**
 * ImpressRequest 定义所需的公共参数
 * 公共参数包括 [userId], [userToken], [accountDeviceId], [appPackage], [requestID]
 */
@Keep
abstract class BaseImpressRequest {
    /**
     * userId, userToken, accountDeviceId and appPackage are left out of the default JSON body.
     * requestID stays in it.
     */
    abstract val userId: String
    abstract val userToken: String
    abstract val accountDeviceId: String
    abstract val appPackage: String
    abstract val requestID: String
}
