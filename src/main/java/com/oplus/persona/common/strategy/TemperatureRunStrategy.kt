/*
 * Gates a run on device temperature: it reads the allowed level from the run parameters and
 * returns TemperatureChecker's verdict for that level.
 */
package com.oplus.persona.common.strategy

import androidx.annotation.Keep
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.TemperatureChecker

@Keep
class TemperatureRunStrategy(override var name: String,
                             override var configPackage: Map<String, Any?>?): Strategy {
    companion object{
        const val TEMPERATURE_ALLOW_START_LEVEL_DEFAULT = 37f
        const val CONFIG_KEY_TEMPERATURE_ALLOW_START_LEVEL = "allowTemperature"
    }

    override suspend fun run(params: Map<String, Any?>?): Boolean {
        val key = CONFIG_KEY_TEMPERATURE_ALLOW_START_LEVEL
        val defaultValue = TEMPERATURE_ALLOW_START_LEVEL_DEFAULT
        val needTemperature = try {
            // A String is parsed to Float, and a Float is used directly. Anything else, including
            // an Int, falls back to 37. For example, "40.5" gives 40.5f, while "abc" throws in
            // toFloat and the catch below also yields 37.
            params?.get(key)?.takeIf { it is String}?.let { (params[key] as String).toFloat() } ?: (params?.get(key) as? Float) ?: defaultValue.also {
                if (params?.get(key) !is Float){
                    val type = params?.get(key)?.javaClass
                    PsnLog.error("takeParam", "null or unSupport type: $type, use default value")
                }
            }
        }catch (e: Throwable){
            PsnLog.error("takeParam", "String:${params?.get(key)} to ${Float::class.java.simpleName} failed, use default value")
            defaultValue
        }

        return TemperatureChecker.check(needTemperature)
    }
}
