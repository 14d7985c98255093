/*
 * Holds one nullable Double ratio per result source, filled by Gson from the JSON keys given in
 * the annotations and read only through getters. A key missing from the JSON leaves its ratio
 * null, and AiSearchSettings turns that null into 0.0.
 */
package com.oplus.oss.config.oss

import com.google.gson.annotations.SerializedName

class AiSearchFinalResultResourceRatio {
    /**
     * The fields are private vars with no setters, so no code outside this class can assign them;
     * Gson writes them by reflection.
     */
    @SerializedName("setting")
    private var mSettingRatio: Double? = null

    @SerializedName("note")
    private var mNoteRatio: Double? = null

    @SerializedName("file")
    private var mFileRatio: Double? = null

    @SerializedName("img")
    private var mImageRatio: Double? = null

    @SerializedName("calendar")
    private var mCalendarRatio: Double? = null

    @SerializedName("thirdApp")
    private var mThirdAppRatio: Double? = null

    val settingRatio get() = mSettingRatio

    val noteRatio get() = mNoteRatio

    val fileRatio get() = mFileRatio

    val imageRatio get() = mImageRatio

    val calendarRatio get() = mCalendarRatio

    val thirdAppRatio get() = mThirdAppRatio

    override fun toString(): String {
        val settingRatio = mSettingRatio
        val noteRatio = mNoteRatio
        val fileRatio = mFileRatio
        val imageRatio = mImageRatio
        val calendarRatio = mCalendarRatio
        val thirdAppRatio = mThirdAppRatio
        return "AiSearchFinalResultResourceRatio: {mSettingRatio=$settingRatio,mNoteRatio=$noteRatio,mFileRatio=" +
                "$fileRatio,mImageRatio=$imageRatio,mCalendarRatio=$calendarRatio,mThirdAppRatio=$thirdAppRatio}"
    }

}
