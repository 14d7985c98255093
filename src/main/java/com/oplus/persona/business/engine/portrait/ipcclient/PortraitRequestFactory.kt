/*
 * Packs the user id, token, device id and portrait engine name into a Bundle, sends it through
 * PersonaAICommandRequester.update and returns that call's response.
 */
package com.oplus.persona.business.engine.portrait.ipcclient

import android.content.Context
import android.os.Bundle
import com.oplus.persona.business.engine.core.command.request.PersonaAICommandRequester
import com.oplus.persona.business.engine.portrait.data.constant.engineName

/**
 * 请求工厂
 */
object PortraitRequestFactory {

    /**
     * 构筑 获取引擎请求
     */
    fun buildEngineRequest(
        context: Context,
        userId: String,
        userToken: String?,
        deviceId: String?
    ): PersonaAICommandRequester.Response {
        val requester = PersonaAICommandRequester(context)
        val bundle = Bundle().apply {
            putString("userId", userId)
            // A null token or device id becomes an empty string, so the bundle always holds all
            // four keys.
            putString("userToken", userToken ?: "")
            putString("deviceId", deviceId ?: "")
            putString("engineId", engineName)
        }
        return requester.update(bundle)
    }
}
