/*
 * Wraps an OplusApi client set up from the caller's package name and version code under the
 * companion's API. cacheClient and releaseClient forward to the base class's addThis2Cache and
 * releaseClientKey.
 */
package com.oplus.aiunit.auth

import android.content.Context
import com.oplus.ocs.base.common.api.Api
import com.oplus.ocs.base.common.api.OplusApi
import com.oplus.ocs.base.internal.ClientSettings

class AuthClient internal constructor(context: Context, authSwitchON: Boolean, val versionCode: Int) : OplusApi<Api.ApiOptions.NoOptions, AuthClient>(context, API,  null,
ClientSettings(context.packageName, versionCode, arrayListOf()), authSwitchON) {
    companion object {
        /**
         * Every AuthClient shares this single API instance.
         */
        val API: Api<Api.ApiOptions.NoOptions> = Api("OcsClient.API", AuthClientBuilder(), Api.ClientKey())
    }

    fun cacheClient() {
        this.addThis2Cache()
    }

    fun releaseClient() {
        this.releaseClientKey()
    }
}
