/*
 * Reads an int extra from an Intent. It returns the caller's default when the intent or key is
 * null, or when the read throws.
 */
package com.oplus.persona.common.utils

import android.content.Intent
import com.oplus.persona.common.log.PsnLog

object IntentUtils {

    private const val TAG = "IntentUtils"

    private val emptyIntent = Intent()

    /**
     * 相比原方法做了一层安全处理
     */
    @JvmStatic
    fun getIntExtraSafely(intentParam: Intent?, key: String?, defaultValue: Int): Int {
        // 传入参数为 null 时的空指针异常
        if (intentParam == null || key == null) {
            return defaultValue
        }

        // A throwing read is logged with its key and yields the default instead of reaching the
        // caller.
        return try {
            intentParam.getIntExtra(key, defaultValue)
        } catch (e: Exception) {
            PsnLog.errorWithThrowable(TAG, "getIntExtra, catch error. key = $key, defaultValue=$defaultValue, e=", e)
            return defaultValue
        }
    }
}
