/*
 * Maps an AI search settings JSON object onto private fields through Gson and exposes them
 * read-only. The class has a no-argument constructor, so Gson runs the field initializers and any
 * numeric setting whose key is absent stays 0. The nested ratio object may be null. The six
 * per-source ratio getters read through it and return 0.0 when either the object or that one ratio
 * is missing.
 */
package com.oplus.oss.config.oss

import com.google.gson.annotations.SerializedName

class AiSearchSettings {

    @SerializedName("AiSearchChunkSize")
    private var mAiSearchChunkSize = 0

    @SerializedName("AiSearchTopK")
    private var mAiSearchTopK = 0

    @SerializedName("AiSearchFinalResultTOPK")
    private var mAiSearchFinalResultTOPK = 0

    @SerializedName("AiSearchMaxTextSize")
    private var mAiSearchMaxTextSize = 0

    @SerializedName("AiSearchMaxQACacheNum")
    private var mAiSearchMaxQACacheNum = 0

    @SerializedName("AiSearchMaxQACacheDays")
    private var mAiSearchMaxQACacheDays = 0

    /**
     * Null when the JSON lacks this key; callers that need a number should use the ratio getters
     * below instead of dereferencing this.
     */
    @SerializedName("AiSearchFinalResultResourceRatio")
    private var mAiSearchFinalResultResourceRatio: AiSearchFinalResultResourceRatio? = null

    val aiSearchChunkSize get() = mAiSearchChunkSize

    val aiSearchTopK get() = mAiSearchTopK

    val aiSearchFinalResultTOPK get() = mAiSearchFinalResultTOPK

    val aiSearchMaxTextSize get() = mAiSearchMaxTextSize

    val aiSearchMaxQACacheNum get() = mAiSearchMaxQACacheNum

    val aiSearchMaxQACacheDays get() = mAiSearchMaxQACacheDays

    val aiSearchFinalResultResourceRatio get() = mAiSearchFinalResultResourceRatio

    /**
     * If the object is present but "setting" is absent, settingRatio is null and this yields 0.0.
     * If the whole object is absent, the safe call short-circuits to the same 0.0, so 0.0 cannot
     * tell either case from an explicit zero.
     */
    val aiSearchFinalResultSettingRatio
        get() = mAiSearchFinalResultResourceRatio?.settingRatio ?: 0.0

    val aiSearchFinalResultNoteRatio
        get() = mAiSearchFinalResultResourceRatio?.noteRatio ?: 0.0

    val aiSearchFinalResultFileRatio
        get() = mAiSearchFinalResultResourceRatio?.fileRatio ?: 0.0

    val aiSearchFinalResultImageRatio
        get() = mAiSearchFinalResultResourceRatio?.imageRatio ?: 0.0

    val aiSearchFinalResultThirdAppRatio
        get() = mAiSearchFinalResultResourceRatio?.thirdAppRatio ?: 0.0

    val aiSearchFinalResultCalendarRatio
        get() = mAiSearchFinalResultResourceRatio?.calendarRatio ?: 0.0

    override fun toString(): String {
        return "AiSearchSettings: {mAiSearchChunkSize=$mAiSearchChunkSize, mAiSearchTopK=" +
                "$mAiSearchTopK, mAiSearchFinalResultTOPK=$mAiSearchFinalResultTOPK, " +
                "mAiSearchMaxTextSize=$mAiSearchMaxTextSize, mAiSearchMaxQACacheNum=" +
                "$mAiSearchMaxQACacheNum, mAiSearchMaxQACacheDays=$mAiSearchMaxQACacheDays, " +
                "mAiSearchFinalResultResourceRatio=$mAiSearchFinalResultResourceRatio}"
    }
}
