/*
 * Listens for account-info events in the main process and, when an event reports success, asks
 * ImpressRequests to seed the remote snapshot on a single-thread dispatcher. The consumer stores
 * the latest account info in currentAccountInfo, launchRequest moves onto the dispatcher, and
 * sendPortraitRequest reads that stored value back, so the info must be stored before the
 * coroutine runs. The event keys are the engine's enabled data sources, read from
 * EngineConfigManager on first access.
 */
package com.oplus.persona.business.engine.impress.ipcclient

import android.content.Context
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.multiprocess.event.consumer.BaseOpEventConsumer
import com.oplus.persona.ability.dispatcher.multiprocess.event.data.SimpleAccountInfo
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessRestricted
import com.oplus.persona.ability.dispatcher.scheduler.getSingleThreadDispatcher
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.ipc.client.event.PersistentEventProcessor
import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.business.engine.impress.processor.ImpressRequests
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@ProcessRestricted(processName = "com.oplus.dmp:main")
class ImpressEventProcessor : PersistentEventProcessor() {

    companion object {
        private const val TAG = "ai.engine.business.user.portrait.ImpressEventProcessor"
    }

    private val engineId: String = EngineType.AI_IMPRESS_ENGINE.engineId
    /**
     * Holds the last account info the consumer received and is read later by sendPortraitRequest;
     * while it is null, no request is sent.
     */
    private var currentAccountInfo: SimpleAccountInfo? = null
    private val context: Context by lazy { AppContextHolder.instance.getAppContext() }

    /**
     * Because of lazy, this list is built once on first access and then kept for the life of this
     * processor.
     */
    private val configuredItems: CopyOnWriteArrayList<String> by lazy {
        CopyOnWriteArrayList(EngineConfigManager.getEnabledDataSources(engineId))
    }

    override val eventKeys: CopyOnWriteArrayList<String> get() = configuredItems

    override fun createConsumer(): BaseOpEventConsumer = object : BaseOpEventConsumer() {
        override fun onAccountInfo(accountInfo: SimpleAccountInfo) {
            PsnLog.d(TAG, "accountInfoConsume data is $accountInfo")
            currentAccountInfo = accountInfo
            // The info is stored even when isSuccess is false, but only a successful result starts
            // a request.
            if (accountInfo.isSuccess) {
                launchRequest()
            }
        }
    }

    fun launchRequest() {
        PsnLog.d(TAG, "tryRequest")

        // Each call builds a fresh scope on the single-thread dispatcher, and the returned job is
        // not kept.
        CoroutineScope(getSingleThreadDispatcher()).launch {
            sendPortraitRequest(context)
        }
    }

    fun sendPortraitRequest(context: Context): Boolean {
        // Returns false without sending when no account info has arrived or when ssoid, token or
        // device id is empty; true only means the call reached ImpressRequests, which may still
        // skip the request.
        val accountInfo = currentAccountInfo ?: return false

        val ssoid = accountInfo.ssoid
        val token = accountInfo.token
        val accountDeviceId = accountInfo.deviceId

        if (ssoid.isNullOrEmpty() || token.isNullOrEmpty() || accountDeviceId.isEmpty()) {
            return false
        }

        val accountData = AccountData(ssoid, token, accountDeviceId)
        ImpressRequests.initRemoteSnapshotIfNeeded(context, accountData)

        return true
    }
}
