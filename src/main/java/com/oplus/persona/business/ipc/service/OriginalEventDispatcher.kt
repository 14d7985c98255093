package com.oplus.persona.business.ipc.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.oplus.persona.ability.dataadapt.apis.DataAdaptCallback
import com.oplus.persona.ability.dataadapt.dmp.DmpDataWrapper
import com.oplus.persona.ability.dataadapt.dmp.DmpStateListener
import com.oplus.persona.ability.dataadapt.dmp.data.DmpWorkEvent
import com.oplus.persona.ability.dispatcher.multiprocess.data.NetWorkState
import com.oplus.persona.ability.dispatcher.multiprocess.data.NetWorkType
import com.oplus.persona.ability.dispatcher.multiprocess.event.EventType
import com.oplus.persona.ability.dispatcher.multiprocess.event.data.SimpleAccountInfo
import com.oplus.persona.ability.dispatcher.multiprocess.event.processor.EventProcessor
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.AccountHelper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Main process: hands the events of DMP, network, account, app and source switches to the
 * registered processors. The sources are watched from the first register on.
 */
object OriginalEventDispatcher {
    private const val TAG = "OriginalEventDispatcher"

    private val processors = CopyOnWriteArrayList<EventProcessor>()
    private val started = AtomicBoolean(false)

    @Volatile
    private var lastAccount: SimpleAccountInfo? = null

    @Volatile
    private var lastNetType = NetWorkType.NONE

    fun register(processor: EventProcessor) {
        processors += processor
        if (started.compareAndSet(false, true)) startSources(AppContextHolder.appContext)
        // DMP state and data changes reach each processor for the resources it names.
        DmpDataWrapper.addStateListener(object : DmpStateListener(processor.eventNames) {
            override fun onDataChanged(dataResource: String) =
                processor.dispatch(EventType.EVENT_DATA_CHANGED, dataResource)

            override fun onWorkEventChanged(event: DmpWorkEvent) = when (event) {
                DmpWorkEvent.DMP_IDLE -> processor.dispatch(EventType.EVENT_DMP_IDLE, event)
                DmpWorkEvent.DMP_INDEX -> processor.dispatch(EventType.EVENT_DMP_INDEX, event)
                else -> Unit
            }
        })
        processor.dispatch(EventType.EVENT_STARTUP, null)
        lastAccount?.let { processor.dispatch(EventType.EVENT_ACCOUNT_GET, it) }
    }

    fun dispatch(event: EventType, data: Any?) {
        PsnLog.debug(TAG, "dispatch $event to ${processors.size} processors")
        processors.forEach { processor ->
            runCatching { processor.dispatch(event, data) }
                .onFailure { PsnLog.error(TAG, "dispatch $event failed", it) }
        }
    }

    private fun startSources(context: Context) {
        AccountHelper.instance.getAccountInfo(context, { response ->
            val token = response.data
            val info = SimpleAccountInfo(response.isSuccess, token?.ssoid, token?.accessToken, token?.deviceId ?: "")
            lastAccount = info
            dispatch(EventType.EVENT_ACCOUNT_GET, info)
        }, false)
        EngineConfigManager.addCallback(object : DataAdaptCallback {
            override fun onCompleted(id: String, success: Boolean) =
                dispatch(EventType.EVENT_SOURCE_SWITCH, id to success)
        })
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val type = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetWorkType.WIFI
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetWorkType.MOBILE
                    else -> NetWorkType.OTHER
                }
                onNetwork(type, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            }

            override fun onLost(network: Network) = onNetwork(NetWorkType.NONE, false)
        })
    }

    private fun onNetwork(type: NetWorkType, connected: Boolean) {
        val state = NetWorkState(lastNetType, type, connected)
        lastNetType = type
        dispatch(EventType.EVENT_NETWORK_CHANGED, state)
    }
}
