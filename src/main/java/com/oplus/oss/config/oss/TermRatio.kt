/*
 * Holds per-resource sync and holiday ratios that Gson fills from JSON into private fields. The
 * class exposes them only through read-only getters, so each value stays null when its key is
 * absent.
 */
package com.oplus.oss.config.oss

import com.google.gson.annotations.SerializedName

class TermRatio {
    @SerializedName("resource")
    private var mResourceName: String? = null

    @SerializedName("sync")
    private var mSync: Double? = null

    @SerializedName("holiday")
    private var mHoliday: Double? = null

    fun getResourceName(): String? {
        return mResourceName
    }

    fun getSync(): Double? {
        return mSync
    }

    fun getHoliday(): Double? {
        return mHoliday
    }

    override fun toString(): String {
        return "TermRatio{" +
                "mResourceName=" + mResourceName +
                ", mSync=" + mSync +
                ", mHoliday=" + mHoliday +
                '}'
    }
}
