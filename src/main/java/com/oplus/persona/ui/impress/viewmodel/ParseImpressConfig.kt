/*
 * Parses a JSON config string with Gson and posts the resulting ImpressConfig to impressConfig; an
 * empty string posts nothing.
 */
package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.ability.algorithm.impress.response.data.ImpressConfig
import com.oplus.persona.common.ext.gson
import com.oplus.persona.common.log.PsnLog

private suspend fun AIImpressViewModel.parseImpressConfig(
    impressConfigStr: String
) {
    if (impressConfigStr.isNotEmpty()) {
        // Invalid JSON is logged and posted as null
        val config: ImpressConfig? = try {
            gson.fromJson(impressConfigStr, ImpressConfig::class.java)
        } catch (e: Exception) {
            PsnLog.e(
                "GsonExt",
                "type:" + ImpressConfig::class.java.name + " toJsonElement error,",
                e
            )
            null
        }
        // Observers also receive null when parsing failed, because postValue runs for both
        // outcomes.
        impressConfig.postValue(config)
    }
}
