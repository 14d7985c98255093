package com.oplus.persona.common.utils

import android.content.Context
import com.oplus.persona.common.log.PsnLog
import com.platform.usercenter.account.ams.apis.AcApi
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import java.util.concurrent.Executors

/**
 * Wraps the usercenter account SDK: reads the signed-in account's token off the main thread and
 * keeps the last one for currentToken().
 */
class AccountHelper private constructor() {

    fun interface LoginCallback {
        fun call(response: AcApiResponse<AcAccountToken>)
    }

    @Volatile
    private var token: AcAccountToken? = null

    private val executor = Executors.newSingleThreadExecutor()

    fun init(context: Context) {
        getAccountInfo(context.applicationContext, LoginCallback { }, false)
    }

    /** The SDK shows its sign-in page when needed; here it is the same token read. */
    fun login(context: Context, callback: LoginCallback) = getAccountInfo(context, callback, true)

    fun getAccountInfo(context: Context, callback: LoginCallback, showLogin: Boolean) {
        executor.execute {
            val response = AcApi.getAcAccountToken(context)
            PsnLog.debug(TAG, "getAccountInfo success=${response.isSuccess} code=${response.code} showLogin=$showLogin")
            if (response.isSuccess) token = response.data
            callback.call(response)
        }
    }

    fun currentToken(): AcAccountToken? = token

    companion object {
        private const val TAG = "AccountHelper"

        val instance: AccountHelper by lazy { AccountHelper() }
    }
}
