/*
 * Shares one TextReviewClient among callers by reference count. The first acquire checks the
 * anti-spam plugin, requests its download if needed and builds the client; later calls reuse it;
 * the release that brings the count to zero destroys it. Both methods are synchronized on this
 * object.
 */
package com.oplus.oss.enginecore.searchengine.query.plugin

import android.content.Context
import com.oplus.aiunit.antispam.client.AntiSpamClient
import com.oplus.aiunit.toolkits.AiToolkit
import com.oplus.oss.common.utils.DmpLog

internal object TextReviewManager {
    private var client: TextReviewClient? = null
    private var refCount = 0

    @Synchronized fun acquire(context: Context): TextReviewClient? {
        if (refCount == 0) {
            val detectName = AntiSpamClient.detectName
            val info = AiToolkit.getDetectInfo(context, detectName)
            DmpLog.debug("TextReviewManager", "query-recommend: init $detectName with support=${!info.unsupportedBySelf}, available=${info.available}, state=${info.state}")
            PluginDownloader.downloadPlugin(context, detectName, info.state)
            if (info.available) {
                client = TextReviewClient(AntiSpamClient(context), "900005")
            } else {
                // Returns without counting, so a caller that gets null must not call release.
                return null
            }
        }

        return if (client == null) {
            null
        } else {
            refCount++
            DmpLog.debug("TextReviewManager", "get $refCount")
            client
        }
    }

    /**
     * Each non-null acquire must be paired with exactly one release.
     */
    @Synchronized fun release() {
        refCount--
        if (refCount == 0) {
            client?.destroy()
            client = null
        }
        DmpLog.debug("TextReviewManager", "release $refCount")
    }
}
