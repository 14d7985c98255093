/*
 * Serializes requests through one lazily created shared builder that omits userId, userToken,
 * accountDeviceId and appPackage. buildParams copies three of those values into a string map, with
 * userToken under the key token.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.oplus.persona.ability.algorithm.impress.request.BaseImpressRequest

internal val lazyGson = lazy { createGson() }

fun buildParams(request: BaseImpressRequest): Map<String, String> = buildRequestParams(request)

fun getDefaultGson(): ExclusionGsonBuilder = getLazyGson()

private fun buildRequestParams(request: BaseImpressRequest): Map<String, String> = mapOf(
    "token" to request.userToken,
    "accountDeviceId" to request.accountDeviceId,
    "appPackage" to request.appPackage
)

private fun createGson(): ExclusionGsonBuilder = ExclusionGsonBuilder(
    "userId", "userToken", "accountDeviceId", "appPackage"
)

private fun getLazyGson(): ExclusionGsonBuilder = lazyGson.value
