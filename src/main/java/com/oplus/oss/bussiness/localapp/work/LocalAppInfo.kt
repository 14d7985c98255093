/*
 * Holds one app entry that Gson reads from or writes to JSON, with each JSON key taken from the
 * SerializedName annotation rather than the Kotlin property name. The class overrides the
 * data-class equals, hashCode and toString. Equality ignores both identification fields, and
 * hashing rests on the package name alone.
 */
package com.oplus.oss.bussiness.localapp.work

import com.google.gson.annotations.SerializedName

/**
 * Every property except the last three is nullable. The constructor order also fixes the
 * parameters of the generated copy and componentN functions.
 */
data class LocalAppInfo(
    @SerializedName("identification")
    val identificationValue: String?,
    @SerializedName("idCom")
    val identificationHash: String?,
    @SerializedName("pkg_nameCom")
    val packageName: String?,
    @SerializedName("action_nameCom")
    val actionName: String?,
    @SerializedName("activity_nameCom")
    val mainActivity: String?,
    @SerializedName("app_typeCom")
    val appType: String?,
    @SerializedName("is_system_appCom")
    val isSystemApp: String?,
    @SerializedName("app_nameCom")
    val appName: String?,
    @SerializedName("default_indexCom")
    val appNameCN: String?,
    @SerializedName("pinyin_indexCom")
    val appNamePinyin: String?,
    @SerializedName("pinyin_initials_indexCom")
    val appNamePinyinInitials: String?,
    @SerializedName("zh_hk_indexCom")
    val appNameHK: String?,
    @SerializedName("zh_tw_indexCom")
    val appNameTW: String?,
    @SerializedName("english_indexCom")
    val appNameENG: String?,
    @SerializedName("uighur_indexCom")
    val appNameUG: String?,
    @SerializedName("eng_initials_indexCom")
    val engAppNameInitials: String?,
    @SerializedName("summaryCom")
    val configSummary: String?,
    @SerializedName("app_sortCom")
    val appSort: String?,
    @SerializedName("app_simple_descCom")
    val appSimpleDesc: String?,
    @SerializedName("app_complete_descCom")
    val appCompleteDesc: String?,
    @SerializedName("short_cut_nameCom")
    val shortcutName: String?,
    @SerializedName("other_name_indexCom")
    val otherName: String,
    @SerializedName("fun_icon_res_indexCom")
    val funIconRes: String,
    @SerializedName("synonyms_app_name_indexCom")
    val synonymsAppName: String
) {
    // Compares every property except identificationValue and identificationHash. Two entries that
    // differ only in those fields therefore count as equal, for example in sets or as map keys.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class comparison also rejects null, because null?.javaClass is null and never equals
        // this class.
        if (javaClass != other?.javaClass) return false

        // This cast cannot fail once the class check above has passed.
        other as LocalAppInfo

        // Checks run in declaration order and return false at the first mismatch.
        if (packageName != other.packageName) return false
        if (actionName != other.actionName) return false
        if (mainActivity != other.mainActivity) return false
        if (appType != other.appType) return false
        if (isSystemApp != other.isSystemApp) return false
        if (appName != other.appName) return false
        if (appNameCN != other.appNameCN) return false
        if (appNamePinyin != other.appNamePinyin) return false
        if (appNamePinyinInitials != other.appNamePinyinInitials) return false
        if (appNameHK != other.appNameHK) return false
        if (appNameTW != other.appNameTW) return false
        if (appNameENG != other.appNameENG) return false
        if (appNameUG != other.appNameUG) return false
        if (engAppNameInitials != other.engAppNameInitials) return false
        if (configSummary != other.configSummary) return false
        if (appSort != other.appSort) return false
        if (appSimpleDesc != other.appSimpleDesc) return false
        if (appCompleteDesc != other.appCompleteDesc) return false
        if (shortcutName != other.shortcutName) return false
        if (otherName != other.otherName) return false
        if (funIconRes != other.funIconRes) return false
        if (synonymsAppName != other.synonymsAppName) return false

        return true
    }

    // Hashing on packageName alone stays consistent with equals, since equal entries must share a
    // package name. Kotlin's hashCode on a null String? returns 0, so all entries without a
    // package share one hash. Entries of the same package with different names share a hash but
    // still compare unequal.
    override fun hashCode(): Int {
        return packageName.hashCode()
    }

    // Prints all twenty-four properties, including the two identification fields that equals
    // ignores.
    override fun toString(): String {
        return "LocalAppInfo(" +
                "identificationValue=$identificationValue, " +
                "identificationHash=$identificationHash, " +
                "packageName=$packageName, " +
                "actionName=$actionName, " +
                "mainActivity=$mainActivity, " +
                "appType=$appType, " +
                "isSystemApp=$isSystemApp, " +
                "appName=$appName, " +
                "appNameCN=$appNameCN, " +
                "appNamePinyin=$appNamePinyin, " +
                "appNamePinyinInitials=$appNamePinyinInitials, " +
                "appNameHK=$appNameHK, " +
                "appNameTW=$appNameTW, " +
                "appNameENG=$appNameENG, " +
                "appNameUG=$appNameUG, " +
                "engAppNameInitials=$engAppNameInitials, " +
                "configSummary=$configSummary, " +
                "appSort=$appSort, " +
                "appSimpleDesc=$appSimpleDesc, " +
                "appCompleteDesc=$appCompleteDesc, " +
                "shortcutName=$shortcutName, " +
                "otherName=$otherName, " +
                "funIconRes=$funIconRes, " +
                "synonymsAppName=$synonymsAppName" +
                ")"
    }
}
