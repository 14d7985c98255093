/*
 * Answers permission-checked call queries about AI Ask state for other processes. Both call
 * overloads route only the method name into querySettingData, ignoring authority, arg and extras.
 * The result is always a Bundle, with a boolean under "result" for the known methods. A caller
 * without the private permission gets result=false, and that is indistinguishable from a genuine
 * false. The query, insert, update and delete paths do nothing.
 */
package com.oplus.oss.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.aisearch.AISearchSettingData

/**
 * 跨进程，校验提供数据接口
 */
class DmpSettingDataProvider : ContentProvider() {
    companion object {
        private const val TAG = "DmpSettingDataProvider"

        private const val METHOD_QUERY_AI_ASK_SUPPORT = "queryAiAskSupport"
        private const val METHOD_GET_USER_AGREEMENT = "getUserAgreement"
        private const val METHOD_GET_AI_ASK_ENABLE = "getAiAskEnable"
        private const val RESULT = "result"
        private const val PRIVATE_PERMISSION = "com.oppo.permission.safe.PRIVATE"
    }

    override fun onCreate(): Boolean {
        DmpLog.info(TAG, "onCreate")
        return true
    }

    /**
     * The authority overload behaves exactly like the plain one. The authority is not used to pick
     * a behaviour.
     */
    override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle {
        return querySettingData(method = method)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        return querySettingData(method = method)
    }

    private fun querySettingData(method: String): Bundle {
        DmpLog.info(TAG, "querySettingData method : $method")

        val resultBundle = Bundle()
        // A null context fails this check too, so the caller gets result=false.
        if (context?.checkCallingPermission(PRIVATE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            resultBundle.putBoolean(RESULT, false)
            return resultBundle
        }

        // An unknown method, or a known one while the context is null, returns an empty Bundle
        // with no "result" key.
        when (method) {
            METHOD_QUERY_AI_ASK_SUPPORT -> {
                context?.let {
                    // Support requires both device capability and the feature flag. For example, a
                    // capable device with the feature disabled reports false.
                    val isSupportAiAsk =
                        DMPInfo.getInstance().isAiAskSupported()
                    val isFeatureEnable = AISearchSettingData.aiAskFeatureEnable(context = it)
                    resultBundle.putBoolean(RESULT, isSupportAiAsk && isFeatureEnable)
                }
            }

            METHOD_GET_USER_AGREEMENT -> {
                // Reads the stored user authorization, with false passed in when it cannot be
                // determined.
                resultBundle.putBoolean(
                    RESULT, AISearchSettingData.getUseAuthorization(false)
                )
            }

            METHOD_GET_AI_ASK_ENABLE -> {
                context?.let {
                    val aiAskEnable = AISearchSettingData.askEnable(context = it)
                    val aiDataCollectEnable =
                        AISearchSettingData.aiDataCollectEnable(context = it)
                    val userAgreementEnable = AISearchSettingData.getUseAuthorization(false)
                    // All three must hold. For example, AI Ask on and agreement given but data
                    // collection off gives false, which matches DMPSwitchController turning AI Ask
                    // off with collection.
                    resultBundle.putBoolean(
                        RESULT,
                        aiAskEnable && aiDataCollectEnable && userAgreementEnable
                    )
                }
            }
        }
        DmpLog.info(TAG, "querySettingData resultBundle : $resultBundle")
        return resultBundle
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {

        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

}
