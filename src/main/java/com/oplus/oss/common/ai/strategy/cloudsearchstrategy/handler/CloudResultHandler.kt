/*
 * Contract for turning one resource's cloud JSON array into result maps.
 */
package com.oplus.oss.common.ai.strategy.cloudsearchstrategy.handler

import com.google.gson.JsonArray

interface CloudResultHandler {
    fun handle(
        callPackage: String?, resource: String, cloudResultArray: JsonArray?
    ): List<Map<String, Any?>>?
}
