package com.oplus.persona.ability.dataadapt.trace

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 页面埋点资源信息。
 */
@Keep
data class PageTrackResource(
    var id: String? = null,
    @SerializedName("resource_name")
    var resourceName: String? = null,
    @SerializedName("resource_name_en")
    var resourceNameEn: String? = null,
    @SerializedName("resource_type")
    var resourceType: String? = null,
    @SerializedName("resource_desc")
    var resourceDesc: String? = null,
    @SerializedName("resource_status")
    var resourceStatus: String? = null,
    @SerializedName("resource_position")
    var resourcePosition: String? = null,
    @SerializedName("resource_provider")
    var resourceProvider: String? = null,
    @SerializedName("setting_name")
    var settingName: String? = null,
    @SerializedName("setting_status")
    var settingStatus: String? = null,
    @SerializedName("impression_id")
    var impressionId: String? = null,
)
