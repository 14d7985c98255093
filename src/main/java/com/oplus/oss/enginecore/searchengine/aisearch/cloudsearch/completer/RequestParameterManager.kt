/*
 * Adds cloud-search fields to an outgoing request map for one caller. From the registry's live map
 * it picks the resources that accept the caller and support AI search for the query bundle. It
 * writes their names plus the device time zone and time. Then each picked resource's completer
 * adds its own fields, such as a token.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.completer

import android.icu.util.TimeZone
import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.CloudSearchResourceRegistry
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.searchresource.ICloudSearchResource

object RequestParameterManager {

    /**
     * fill request parameter by registered completers
     *
     * @param caller caller package name
     * @param request request parameter
     * @param originQueryParameter origin query parameter
     * */
    fun fillRequestParameters(caller: String, request: MutableMap<String, Any>?, originQueryParameter: Bundle?) {

        // The request must be present to write into, and the bundle is needed for the support
        // checks.
        if (request == null || originQueryParameter == null) {
            DmpLog.report(TAG, "request or originQueryParameter is null")
            return
        }

        val resources = CloudSearchResourceRegistry.getResources();
        val supportedResources = mutableMapOf<String, ICloudSearchResource?>()
        resources.forEach { (key, resource) ->
            if (resource?.isCallerSupported(caller) == true
                && resource.isSupportAISearch(caller, originQueryParameter)
            ) {
                supportedResources[key] = resource
            }
        }

        // In this case no field is written, so the request carries no cloud data at all.
        if (supportedResources.isEmpty()) {
            DmpLog.info(TAG, "caller : $caller not support cloud search or all resource not support ai search")
            return
        }

        request["supportedCloudResources"] = supportedResources.keys.toList()
        request["localTimeZone"] = TimeZone.getDefault().id
        // Epoch milliseconds, stored as a string.
        request["localTime"] = System.currentTimeMillis().toString()

        try {
            // When a completer throws, the remaining completers are skipped, but fields already
            // written stay in the request.
            supportedResources.forEach { (_, resource) ->
                resource?.requestParameterCompleter?.complete(request)
            }
        } catch (e: Exception) {
            if (e is InterruptedException) {
                // Sets the interrupt flag again, since it is cleared when InterruptedException is
                // thrown, so code further up the thread can still see the interruption.
                Thread.currentThread().interrupt()
            }
            DmpLog.error(TAG, "Unexpected error while creating instance of completer:${e.message}")
        }
    }

    private const val TAG = "RequestParameterManager"
}
