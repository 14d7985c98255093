/*
 * Holds download-screen text and copies it to or from an Android Bundle under namespaced string
 * keys. toBundle and fromBundle use the same seven keys, so a round trip restores every field.
 */
package com.oplus.aiunit.download.api

import android.os.Bundle

class DownloadUiConfig {
    var aliasName: String = ""
    var title: String = ""
    var description: String = ""
    var downloadRetryTerm: String = ""
    var installRetryTerm: String = ""
    var downloadingTerm: String = ""
    var downloadCompleteTerm: String = ""

    /**
     * Writes into the caller's Bundle and returns that same instance so calls can chain; any
     * existing values under these keys are overwritten.
     */
    fun toBundle(body: Bundle): Bundle {
        body.putString("ai::download::key::alias_name", aliasName)
        body.putString("ai::download::key::title", title)
        body.putString("ai::download::key::description", description)
        body.putString("ai::download::key::term_download_retry", downloadRetryTerm)
        body.putString("ai::download::key::term_install_retry", installRetryTerm)
        body.putString("ai::download::key::term_downloading", downloadingTerm)
        body.putString("ai::download::key::term_download_complete", downloadCompleteTerm)
        return body
    }

    companion object BundleParser {
        @JvmStatic
        fun fromBundle(body: Bundle): DownloadUiConfig {
            // Missing or null entries fall back to the empty string, so an empty Bundle yields a
            // config equal to a freshly constructed one.
            return DownloadUiConfig().apply {
                aliasName = body.getString("ai::download::key::alias_name", "")
                title = body.getString("ai::download::key::title", "")
                description = body.getString("ai::download::key::description", "")
                downloadRetryTerm = body.getString("ai::download::key::term_download_retry", "")
                installRetryTerm = body.getString("ai::download::key::term_install_retry", "")
                downloadingTerm = body.getString("ai::download::key::term_downloading", "")
                downloadCompleteTerm = body.getString("ai::download::key::term_download_complete", "")
            }
        }
    }
}
