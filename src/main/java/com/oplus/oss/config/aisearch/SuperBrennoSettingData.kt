/*
 * Reads and writes integer switches that decide whether the AI ask feature is on and whether a CTA
 * consent dialog is needed, spread over Settings.Global, Settings.System and AppSettings.Global. A
 * master SuperBreenoSwitch in AppSettings.Global gates most decisions and is combined with three
 * per-app switches for breeno, AI memory and AI search. The per-app checks mostly treat a missing
 * key (VALUE_NOT_EXIST) like 1. In contrast, clearData writes -1 to mark a package's data as
 * cleared, and it turns the master off once all three switches hold -1.
 */
package com.oplus.oss.config.aisearch

import android.provider.Settings
import com.oplus.os.OplusBuild
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.Version
import com.oplus.providers.AppSettings

object SuperBrennoSettingData {
    private const val TAG = "SuperBrennoSettingData"
    private const val SUPER_BREENO_SWITCH = "SuperBreenoSwitch"
    private const val SUPER_BREENO_PROTOCOL_VER = "SuperBreenoProtocolVer"
    private const val ALLOW_WLAN_AUTO_UPDATE = "SuperBreenoAllowWlanAutoUpdate"
    private const val DISAGREE_CTA_PROTOCOL = "disagreeCTAProtocol"
    private const val AI_BREENO_SWITCH = "breenoSwitch"
    private const val AI_MEMORY_SWITCH = "aiMemorySwitch"
    private const val AI_SEARCH_SWITCH = "aiSearchSwitch"
    private const val ARROW_NETWORK = "arrowNetwork"
    /**
     * The four switch readers return this value when their key is missing, keeping it apart from
     * -1 (written by clearData), 0 (off) and 1 (on).
     */
    private const val VALUE_NOT_EXIST = -9

    @JvmStatic
    fun brennoSupportVersion(): Boolean {
        // This always returns false, so aiDataCollectEnable in AISearchSettingData always falls
        // through to its stored flag.
        return false
    }

    @JvmStatic
    fun needShowCTAProtocol(): Boolean {
        // The result is exactly the negation of otherHasAgreeCTA.
        return if (otherHasAgreeCTA()) {
            DmpLog.info(TAG, "has agree dot need show CTA")
            false
        } else {
            true
        }
    }

    @JvmStatic
    fun aiAskEnable(): Boolean {
        // The master switch must read exactly 1, so a missing master (-9) gives false. After that,
        // a search switch of 1 or missing gives true, while 0 or the cleared value -1 gives false.
        // For example, master 1 with search -9 returns true.
        if (superBreenoSwitchData() != 1) {
            DmpLog.info(TAG, "ai ask not agree CTA")
            return false
        }

        val switch = aiSearchSwitchData()
        if (switch == VALUE_NOT_EXIST || switch == 1) {
            DmpLog.info(TAG, "ai ask switch on from user or first startup")
            return true
        }

        DmpLog.info(TAG, "ai ask switch off")
        return false
    }

    @JvmStatic
    fun setAiAskEnable(enable: Boolean) {
        Settings.Global.putInt(ContextUtils.getContext().contentResolver, AI_SEARCH_SWITCH, if (enable) 1 else 0)
        // The disagree flag is always reset to 0 whatever enable is, so disagreeCTAProtocol reads
        // false afterwards.
        setAgreeCTAProtocol(0)
        DmpLog.info(TAG, "aiAskEnable enable = $enable")
    }

    private fun aiSearchSwitchData(): Int {
        return try {
            Settings.Global.getInt(ContextUtils.getContext().contentResolver, AI_SEARCH_SWITCH)
        } catch (e: Settings.SettingNotFoundException) {
            VALUE_NOT_EXIST
        }
    }

    private fun breenoSwitchData(): Int {
        return try {
            Settings.Global.getInt(ContextUtils.getContext().contentResolver, AI_BREENO_SWITCH)
        } catch (e: Settings.SettingNotFoundException) {
            VALUE_NOT_EXIST
        }
    }

    private fun aiMemorySwitchData(): Int {
        return try {
            Settings.Global.getInt(ContextUtils.getContext().contentResolver, AI_MEMORY_SWITCH)
        } catch (e: Settings.SettingNotFoundException) {
            VALUE_NOT_EXIST
        }
    }

    @JvmStatic
    fun setAgreeCTAProtocol(value: Int) {
        // disagreeCTAProtocol counts only a stored 1 here as a disagreement, and only while the
        // master switch is 0.
        Settings.System.putInt(ContextUtils.getContext().contentResolver, DISAGREE_CTA_PROTOCOL, value)
    }

    @JvmStatic
    fun widgetAgreeCTAProtocol(): Boolean {
        // This returns true, meaning no dialog, whenever widgetAiAskEnable is false. Trace: with
        // nothing stored, widgetAiAskEnable is true but the master reads -9, so the method falls
        // through to false and the dialog is shown. With master 1 and search -9, it returns true.
        if (!widgetAiAskEnable()) {
            DmpLog.info(TAG, "check has agree CTA do not show widget")
            return true
        }

        if (superBreenoSwitchData() == 1) {
            if (otherHasAgreeCTA()) {
                DmpLog.info(TAG, "app agree CTA")
                return true
            }

            if (aiSearchSwitchData() == 1 || aiSearchSwitchData() == VALUE_NOT_EXIST) {
                DmpLog.info(TAG, "self agree CTA")
                return true
            }
        }

        DmpLog.info(TAG, "widget need show CTA dialog")
        return false
    }

    @JvmStatic
    fun widgetShowTurnOnAiAsk(): Boolean {
        // This matches only the cleared value -1 written by clearData, not a missing key (-9), and
        // only when another app has agreed.
        if (otherHasAgreeCTA() && aiSearchSwitchData() == -1) {
            DmpLog.info(TAG, "need show turn on ai ask switch")
            return true
        }
        return false
    }

    @JvmStatic
    fun widgetAiAskEnable(): Boolean {
        if (aiAskEnable()) {
            return true
        }

        // This is reached only when aiAskEnable is false. The result is false only for an explicit
        // disagreement, or for a search switch of 0 while another app has agreed, so having
        // nothing stored at all still counts as enabled.
        if (disagreeCTAProtocol() || (aiSearchSwitchData() == 0 && otherHasAgreeCTA())) {
            DmpLog.info(TAG, "disagree CTA or switch off")
            return false
        }

        return true
    }

    private fun otherHasAgreeCTA(): Boolean {
        val breenoSwitch = breenoSwitchData()
        val aiMemorySwitch = aiMemorySwitchData()
        // The master must be 1, and the breeno or memory switch must be 1 or missing. For example,
        // master 1, breeno -1 and memory -9 give true, while a master of -9 always gives false.
        if (superBreenoSwitchData() == 1 && (breenoSwitch == 1 || breenoSwitch == VALUE_NOT_EXIST || aiMemorySwitch == 1 || aiMemorySwitch == VALUE_NOT_EXIST)) {
            return true
        }

        return false
    }

    @JvmStatic
    fun allAppNotAgreeCTA(): Boolean {
        if (superBreenoSwitchData() != 1) {
            return true
        }

        val aiMemorySwitch = aiMemorySwitchData()
        val aiBreenoSwitch = breenoSwitchData()
        val aiSearchSwitch = aiSearchSwitchData()
        // This is true only when each of the three switches is neither 1 nor missing, for example
        // all 0 or all -1. A single missing switch counts as agreed.
        if ((aiMemorySwitch != 1 && aiMemorySwitch != VALUE_NOT_EXIST) && (aiBreenoSwitch != 1 && aiBreenoSwitch != VALUE_NOT_EXIST) && (aiSearchSwitch != 1 && aiSearchSwitch != VALUE_NOT_EXIST)) {
            return true
        }

        return false
    }

    @JvmStatic
    fun disagreeCTAProtocol(): Boolean {
        try {
            // Both conditions are needed: the disagree flag at 1 and the master at exactly 0. A
            // missing master (-9), or a missing disagree flag whose exception is swallowed, gives
            // false.
            if (Settings.System.getInt(
                    ContextUtils.getContext().contentResolver,
                    DISAGREE_CTA_PROTOCOL
                ) == 1 && superBreenoSwitchData() == 0
            ) {
                return true
            }
        } catch (ignore: Settings.SettingNotFoundException) {
        }
        return false
    }

    private fun superBreenoSwitchData(): Int {
        return try {
            AppSettings.Global.getInt(ContextUtils.getContext().contentResolver, SUPER_BREENO_SWITCH)
        } catch (e: Settings.SettingNotFoundException) {
            VALUE_NOT_EXIST
        }
    }

    @JvmStatic
    fun setSuperBreenoSwitch(enable: Boolean) {
        // Enabling also forces the breeno and memory switches to 1, while disabling writes only
        // the master. The search switch is left untouched either way.
        if (enable) {
            AppSettings.Global.putInt(ContextUtils.getContext().contentResolver, SUPER_BREENO_SWITCH, 1)
            Settings.Global.putInt(ContextUtils.getContext().contentResolver, AI_BREENO_SWITCH, 1)
            Settings.Global.putInt(ContextUtils.getContext().contentResolver, AI_MEMORY_SWITCH, 1)
        } else {
            AppSettings.Global.putInt(ContextUtils.getContext().contentResolver, SUPER_BREENO_SWITCH, 0)
        }
        DmpLog.info(TAG, "setSuperBreenoSwitch enable = $enable")
    }

    @JvmStatic
    fun getProtocolVersion(): Int {
        return try {
            Settings.Global.getInt(ContextUtils.getContext().contentResolver, SUPER_BREENO_PROTOCOL_VER)
        } catch (e: Settings.SettingNotFoundException) {
            // A missing protocol version reads as 1.
            1
        }
    }

    @JvmStatic
    fun setProtocolVersion(value: Int) {
        Settings.Global.putInt(ContextUtils.getContext().contentResolver, SUPER_BREENO_PROTOCOL_VER, value)
        DmpLog.info(TAG, "setProtocolVersion value = $value")
    }

    @JvmStatic
    fun setWlanAutoUpdate(enable: Boolean) {
        Settings.Global.putInt(ContextUtils.getContext().contentResolver, ALLOW_WLAN_AUTO_UPDATE, if (enable) 1 else 0)
        DmpLog.info(TAG, "setWlanAutoUpdate enable = $enable")
    }

    @JvmStatic
    fun getArrowNetwork(): Boolean {
        try {
            if (Settings.System.getInt(
                    ContextUtils.getContext().contentResolver,
                    ARROW_NETWORK
                ) == 1
            ) {
                return true
            }
        } catch (ignore: Settings.SettingNotFoundException) {
        }
        return false
    }

    @JvmStatic
    fun clearData(packageName: String?) {
        // Each known package has its own switch set to -1. A null or unknown package writes
        // nothing but still runs the all-cleared check below.
        when (packageName) {
            "com.oplus.aimemory" -> Settings.Global.putInt(
                ContextUtils.getContext().contentResolver,
                AI_MEMORY_SWITCH, -1
            )

            "com.heytap.speechassist" -> Settings.Global.putInt(
                ContextUtils.getContext().contentResolver,
                AI_BREENO_SWITCH, -1
            )

            "com.oplus.dmp" -> Settings.Global.putInt(
                ContextUtils.getContext().contentResolver,
                AI_SEARCH_SWITCH, -1
            )
        }
        // The master is turned off only once all three switches hold exactly -1, so a switch that
        // is still missing (-9) blocks this.
        if (allAppClear()) {
            setSuperBreenoSwitch(false)
        }
    }

    @JvmStatic
    fun setArrowNetwork(enable: Boolean) {
        Settings.System.putInt(ContextUtils.getContext().contentResolver, ARROW_NETWORK, if (enable) 1 else 0)
    }

    @JvmStatic
    fun isAfterOS16(): Boolean {
        // This is true for releases at or above 16.0.0 as ordered by Version.compareTo, so 16.0.0
        // itself counts.
        return Version(OplusBuild.VERSION.RELEASE).compareTo(Version("16.0.0")) >= 0
    }

    @JvmStatic
    private fun allAppClear(): Boolean {
        if (aiMemorySwitchData() == -1 && breenoSwitchData() == -1 && aiSearchSwitchData() == -1) {
            return true
        }
        return false
    }
}
