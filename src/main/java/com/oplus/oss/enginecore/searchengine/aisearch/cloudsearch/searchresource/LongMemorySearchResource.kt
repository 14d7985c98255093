/*
 * Resource that supports AI search for any caller and query. It has no result handler, no request
 * completer and no preparation work, and only stores its name.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.searchresource

import android.os.Bundle
import androidx.annotation.Keep
import com.oplus.oss.common.ai.strategy.cloudsearchstrategy.handler.CloudResultHandler
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.completer.RequestParameterCompleter

/**
 * long memory search resource
 */
@Keep
internal class LongMemorySearchResource(override var resourceName: String) : ICloudSearchResource {
    override val cloudResultHandler: CloudResultHandler?
        get() = null
    override val requestParameterCompleter: RequestParameterCompleter?
        get() = null

    override fun init(resourceName: String) {
        this.resourceName = resourceName;
    }

    /**
     * Whenever isCallerSupported accepts a caller, this resource therefore counts as supported for
     * it.
     */
    override fun isSupportAISearch(caller: String, originQueryParameter: Bundle?): Boolean {
        return true;
    }

    override fun prepare() {
    }
}
