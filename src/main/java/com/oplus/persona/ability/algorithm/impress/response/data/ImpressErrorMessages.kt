/*
 * Turns an ImpressRequestResultException into a user-facing tip string by matching its numeric
 * code against a fixed set of codes, each mapped to a localized string resource read from the
 * shared application context.
 */
package com.oplus.persona.ability.algorithm.impress.response.data

import com.oplus.persona.ability.algorithm.impress.exception.ImpressRequestResultException
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.utils.NetworkUtil

object ImpressErrorMessages {
    /**
     * Unmatched codes return the exception's own message, so the result is never empty.
     */
    fun resolveErrorTip(exception: ImpressRequestResultException): String {
        return when (exception.code) {
            // Code 3000900 gives the same generic network failure tip used by the fallback branch.
            3000900 -> AppContextHolder.instance.run {
                appContext.getString(R.string.common_network_fail_tips)
            }

            3000901 -> AppContextHolder.instance.run {
                appContext.getString(R.string.impression_invalid_info_tips)
            }

            3000902 -> AppContextHolder.instance.run {
                appContext.getString(R.string.impression_illegal_content_tips)
            }

            3000903 -> AppContextHolder.instance.run {
                appContext.getString(R.string.impression_generating_tips)
            }

            3000904 -> AppContextHolder.instance.run {
                appContext.getString(R.string.impress_no_impression_tips)
            }
            500 -> AppContextHolder.instance.run {
                appContext.getString(R.string.common_server_error_tips)
            }

            // Code 700 checks connectivity at call time: a connected device gets the poor-network
            // tip, an offline one the no-network tip.
            700 -> AppContextHolder.instance.run {
                if (NetworkUtil.isNetworkAvailable(appContext)) {
                    appContext.getString(R.string.common_network_poor_tips)
                } else {
                    appContext.getString(R.string.common_network_no_tips)
                }
            }

            // A missing or empty message falls back to the generic network failure tip
            else -> exception.message.orEmpty().ifEmpty {
                // For example, code 42 with message "Timeout" returns "Timeout" unchanged and
                // never reaches this lookup.
                AppContextHolder.instance.run {
                    appContext.getString(R.string.common_network_fail_tips)
                }
            }
        }
    }

}
