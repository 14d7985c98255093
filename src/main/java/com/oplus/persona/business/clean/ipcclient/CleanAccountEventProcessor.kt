/*
 * Runs in the main process as a persistent event processor that reacts to account-info events by
 * deciding whether to clean stored account data. The consumer from createConsumer records the
 * received ssoid and then calls cleanIfNeeded. That method moves onto a single-thread dispatcher,
 * registers the id with LoggedIdManager and checks CleanAccountCondition. If the interval has
 * passed and logged ids exist, it cleans all of them when any portrait store holds a string value.
 * If no portrait store does, it cleans only when the memory database returns at least one memory.
 */
package com.oplus.persona.business.clean.ipcclient

import android.content.Context
import com.oplus.persona.ability.dispatcher.multiprocess.event.consumer.BaseOpEventConsumer
import com.oplus.persona.ability.dispatcher.multiprocess.event.data.SimpleAccountInfo
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessRestricted
import com.oplus.persona.ability.dispatcher.scheduler.getSingleThreadDispatcher
import com.oplus.persona.business.clean.cleanAccount
import com.oplus.persona.business.clean.repository.LoggedIdManager
import com.oplus.persona.business.engine.core.ipc.client.event.PersistentEventProcessor
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.portrait.repository.PortraitStorage
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@ProcessRestricted(processName = "com.oplus.dmp:main")
class CleanAccountEventProcessor : PersistentEventProcessor() {

    companion object {
        private const val TAG = "CleanAccountEventProcessor"
    }

    /**
     * The consumer writes this before each cleanIfNeeded call, and the coroutine launched there
     * reads it later. A failed account event stores an empty string, which addSsoId ignores.
     */
    private var ssoId: String? = null

    private val cleanCondition: CleanAccountCondition by lazy {
        CleanAccountCondition()
    }

    fun cleanIfNeeded(context: Context): Boolean {
        PsnLog.instance.info(TAG, "onRequest")
        // The work is launched without waiting, so the caller learns nothing about whether a clean
        // happened. Each call creates a new scope.
        CoroutineScope(getSingleThreadDispatcher()).launch {
            ssoId?.let { LoggedIdManager.addSsoId(it) }
            val cleanAccountCondition = cleanCondition.isSatisfied()
            if (!cleanAccountCondition) {
                PsnLog.instance.info(TAG, "cleanAccountCondition:false")
                return@launch
            }
            val userIds = LoggedIdManager.getSsoIdList()
            if (userIds.isEmpty()) {
                PsnLog.instance.info(TAG, "userIds empty")
                return@launch
            }

            // 检查画像
            var empty = true
            // Every key of every logged id's store is decoded, and a single non-null string value
            // marks the portraits as non-empty.
            for (userId in userIds) {
                val store: MMKV = PortraitStorage.getStore(userId)
                val keys = store.allKeys()
                if (keys != null) {
                    for (key in keys) {
                        if (store.decodeString(key) != null) {
                            empty = false
                        }
                    }
                }
            }

            PsnLog.instance.info(TAG, "portrait is empty:$empty")
            if (!empty) {
                // Portrait data alone is enough to clean all logged ids, without consulting
                // memories.
                cleanAccount(AppContextHolder.instance.appContext, userIds)
                return@launch
            }
            // 检查记忆
            val memories = MemoryDatabase.getInstance(AppContextHolder.instance.appContext).memoryDao().getMemories()
            PsnLog.instance.info(TAG, "memories is empty:${memories.isEmpty()}")
            if (memories.isEmpty()) {
                return@launch
            }
            cleanAccount(AppContextHolder.instance.appContext, userIds)
        }
        // Returns true whatever the outcome.
        return true
    }

    /**
     * Returns a new empty list on each access.
     */
    override val eventKeys: List<String> get() {
        return ArrayList()
    }

    override fun createConsumer(): BaseOpEventConsumer {
        return object : BaseOpEventConsumer() {
            override fun onAccountInfo(accountInfo: SimpleAccountInfo) {
                super.onAccountInfo(accountInfo)
                PsnLog.instance.info(TAG, "accountInfoConsume")
                ssoId = if (accountInfo.isSuccess) {
                    accountInfo.ssoid
                } else {
                    ""
                }
                PsnLog.instance.info(TAG, "ssoId:${ssoId}")
                cleanIfNeeded(AppContextHolder.instance.appContext)
            }
        }
    }
}
