/*
 * Sends an update command for the card datamining engine through PersonaAICommandRequester and
 * returns the reply Bundle on success, or null on any error.
 */
package com.oplus.persona.business.engine.digcardinfo.ipc.client

import android.content.Context
import android.os.Bundle
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.business.engine.core.command.request.PersonaAICommandRequester
import java.util.concurrent.CopyOnWriteArrayList

/** 构建请求 Bundle */
fun buildRequestBundle(
    context: Context,
    subscribeResources: CopyOnWriteArrayList<String>,
    sceneType: Int = 1
): Bundle? {
    val requester = PersonaAICommandRequester(context)
    return when (val response = requester.update(Bundle().apply {
        putString("engineId", EngineType.CARD_DATAMINING_ENGINE.engineId)
        // Copies the resources into a new ArrayList because putStringArrayList needs that type.
        putStringArrayList("available_resources", ArrayList<String>().apply { addAll(subscribeResources) })
        // Scene type is sent as text, so the default 1 becomes "1".
        putString("scene_type", sceneType.toString())
    })) {
        is PersonaAICommandRequester.Response.Success -> response.data
        is PersonaAICommandRequester.Response.Error -> null
    }
}
