/*
 * Reads a start battery level and a charge requirement from the run params, falling back to 30 and
 * true. It then passes both to BatteryUtils.checkBatteryCondition, with the level scaled to a
 * fraction of 100.
 */
package com.oplus.persona.common.strategy

import androidx.annotation.Keep
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.BatteryUtils

/**
 * 根据电池执行相关的判断传入决定是否进行流程
 */
@Keep
class BatteryRunStrategy(
    override var name: String,
    override var configPackage: Map<String, Any?>? = null
) : Strategy {
    companion object {
        const val CONFIG_KEY_BATTERY_ALLOW_START_LEVEL = "allowBattery"
        const val CONFIG_KEY_BATTERY_NEED_IN_CHARGE = "isNeedInCharge"
        const val BATTERY_FULL_LEVEL = 100f
        const val BATTERY_ALLOW_START_LEVEL = 30f
    }

    override suspend fun run(params: Map<String, Any?>?): Boolean {
        var allowBattery = BATTERY_ALLOW_START_LEVEL
        // A String is parsed, and a parse failure from toFloat is caught and logged. Any other
        // non-Float value, including null or a Double, is only logged. Either way the default
        // stays.
        kotlin.runCatching {
            val value = params?.get(CONFIG_KEY_BATTERY_ALLOW_START_LEVEL)
            if (value is String) {
                allowBattery = value.toFloat()
            } else if (value !is Float) {
                PsnLog.e("takeParam", "null or unSupport type: ${value?.javaClass}, use default value")
            } else {
                allowBattery = value
            }
        }.onFailure {
            PsnLog.e(
                "takeParam",
                "String:${params?.get(CONFIG_KEY_BATTERY_ALLOW_START_LEVEL)} to ${Float::class.javaObjectType.simpleName} failed, use default value"
            )
        }


        var isNeedInCharge = true
        kotlin.runCatching {
            val value = params?.get(CONFIG_KEY_BATTERY_NEED_IN_CHARGE)
            if (value is String) {
                // toBoolean gives true only for "true" in any letter case, so any other text turns
                // the charge requirement off without reaching onFailure.
                isNeedInCharge = value.toBoolean()
            } else if (value !is Boolean) {
                PsnLog.e("takeParam", "null or unSupport type: ${value?.javaClass}, use default value")
            } else {
                isNeedInCharge = value
            }
        }.onFailure {
            PsnLog.e(
                "takeParam",
                "String:${params?.get(CONFIG_KEY_BATTERY_NEED_IN_CHARGE)} to ${Boolean::class.javaObjectType.simpleName} failed, use default value"
            )
        }
        // Example: allowBattery "50" with no charge key calls checkBatteryCondition(true, 0.5).
        return BatteryUtils.checkBatteryCondition(isNeedInCharge, allowBattery / BATTERY_FULL_LEVEL)
    }

}
