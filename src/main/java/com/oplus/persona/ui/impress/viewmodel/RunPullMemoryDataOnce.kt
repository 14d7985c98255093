/*
 * Runs the memory-data pull once for the current account. It marks the task key as run and ends
 * early when there is no account or the user token is blank. Otherwise it records a fresh request
 * ID as a LIST request in two registries and asks for a full update that leaves the remote
 * snapshot unchanged.
 */
package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.business.engine.impress.processor.ImpressRequests
import com.oplus.persona.business.engine.impress.processor.request.RequestType
import com.oplus.persona.business.engine.impress.processor.request.RequestTypeRegistry
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.viewmodel.manager.RequestTypeRegistry as ImpressRequestManager
import java.util.UUID
import com.oplus.persona.ui.impress.viewmodel.AIImpressViewModel.Companion.TAG

internal fun AIImpressViewModel.runPullMemoryDataOnce(key: String) {
    val taskName = "pullMemoryData"
    executedFlags[key] = true
    PsnLog.debugLazy(TAG) { "task: $key start" }
    // A missing account and a blank token both make this null, so either one ends the task here.
    val accountData = accountData.value?.takeIf { it.userToken.isNotBlank() }
    if (accountData == null) {
        executedFlags[taskName] = false
        PsnLog.debug(TAG, "pullMemoryData: userToken is empty, return")
        return
    }
    PsnLog.debugLazy(TAG, PullMemoryLogMessage)
    val requestId = UUID.randomUUID().toString()
    // Both registries get the ID before the request is sent, so it is already recorded as LIST
    // when the update starts.
    RequestTypeRegistry.register(requestId, RequestType.LIST)
    ImpressRequestManager.registerRequestType(requestId, RequestType.LIST)
    val result = ImpressRequests.requestFullUpdate(
        context = AppContextHolder.appContext,
        userAccount = accountData,
        updateRemoteSnapshot = false,
        requestID = requestId
    )
    // A null result clears the same "pullMemoryData" flag as the token check.
    if (result == null) {
        executedFlags[taskName] = false
        PsnLog.debug(TAG, "pullMemoryData: userToken is empty, return")
    }
}
