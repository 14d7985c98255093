/*
 * Describes one configured strategy; its registry key is appId.joinKey(name).
 */
package com.oplus.persona.common.strategy

import androidx.annotation.Keep
import com.oplus.persona.common.ext.joinKey

@Keep data class StrategyConfig (
    val name: String,
    val strategyParams: Map<String, String>,
    var enable: Boolean = true,
    val className: String? = null
){
    fun getStrategyNameWithAppDomain(appId: String): String{
        return appId.joinKey(name)
    }
}
