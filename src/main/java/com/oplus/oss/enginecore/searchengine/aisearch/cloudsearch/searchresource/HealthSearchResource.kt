/*
 * Cloud resource for health cards, built through reflection by the registry with its resource
 * name. Each read of its result handler or completer creates a new object. AI search support comes
 * from this name's config entry. The caller must match the configured package, or that package
 * must be intercepted, and the version check must pass; then the filter flag in the query bundle
 * decides. prepare warms up the token and the bitmap service.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.searchresource

import android.os.Bundle
import androidx.annotation.Keep
import com.heytap.health.health.bitmap.HeathBitmapDrawer
import com.oplus.oss.common.ai.strategy.cloudsearchstrategy.handler.CloudResultHandler
import com.oplus.oss.common.ai.strategy.cloudsearchstrategy.handler.HealthCardResultHandler
import com.oplus.oss.common.utils.AppAccessManager
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.completer.RequestParameterCompleter
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.completer.RequestTokenCompleter
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.utils.DMPAccountManager

/**
 * health search resource
 */
@Keep
internal class HealthSearchResource(override var resourceName: String) : ICloudSearchResource {
    override val cloudResultHandler: CloudResultHandler
        get() = HealthCardResultHandler();
    override val requestParameterCompleter: RequestParameterCompleter
        get() = RequestTokenCompleter();

    override fun init(resourceName: String) {
        this.resourceName = resourceName
        // Sets up the DMP account manager, which the token completer later queries for the token.
        DMPAccountManager.init()
    }

    override fun isSupportAISearch(caller: String, originQueryParameter: Bundle?): Boolean {
        val resourceConfig = ConfigManager.getInstance().rusConfig?.aiSearchConfig?.getCloudResourceConfig(resourceName)
        // Without a config entry for this name, the resource never supports AI search.
        if (resourceConfig == null) {
            return false
        }
        val appAccessManager = AppAccessManager
        if ((appAccessManager.isPackageMatching(resourceConfig.getPackage(), caller)
                || appAccessManager.shouldIntercept(resourceConfig.getPackage()))
            && resourceConfig.isPackageVersionSupported(null)) {
            // Once the package and version checks pass, the result is the filter flag read from
            // the query bundle under the configured key.
            return appAccessManager.readFilterFlag(
                resourceConfig.getFilterKey(),
                originQueryParameter
            )
        }
        return false
    }

    override fun prepare() {
        val resourceConfig = ConfigManager.getInstance().rusConfig.aiSearchConfig?.getCloudResourceConfig(resourceName)
        if (resourceConfig != null) {
            val appAccessManager = AppAccessManager
            // Unlike isSupportAISearch, a matching caller alone is not enough here; the configured
            // package must be intercepted.
            if (appAccessManager.shouldIntercept(resourceConfig.getPackage())
                && resourceConfig.isPackageVersionSupported(null)) {
                DMPAccountManager.refreshTokenAsync()
                HeathBitmapDrawer.bindServiceAsync()
            }
        }
    }
}
