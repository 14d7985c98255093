package com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.searchresource

import android.os.Bundle
import com.oplus.oss.common.ai.strategy.cloudsearchstrategy.handler.CloudResultHandler
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.completer.RequestParameterCompleter

/**
 * A cloud search resource named in the AI search config (its resourceClass), created by
 * CloudSearchResourceRegistry with the resource name.
 */
interface ICloudSearchResource {
    var resourceName: String
    val cloudResultHandler: CloudResultHandler?
    val requestParameterCompleter: RequestParameterCompleter?

    fun init(resourceName: String)

    fun isSupportAISearch(caller: String, originQueryParameter: Bundle?): Boolean

    fun prepare()

    /** A caller may use the resource when the resource's config lists it among its supportCallers. */
    fun isCallerSupported(caller: String): Boolean =
        ConfigManager.getInstance().rusConfig?.aiSearchConfig?.getCloudResourceConfig(resourceName)
            ?.supportCallers?.contains(caller) == true
}
