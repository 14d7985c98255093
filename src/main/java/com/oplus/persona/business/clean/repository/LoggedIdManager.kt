/*
 * Keeps an in-memory list of logged ssoids and mirrors it as JSON into MMKV under the sso_id key.
 * init loads the stored list and, only when that list is empty, seeds it from user ids in the
 * memory database and saves them. addSsoId and removeSsoIds change the list directly and schedule
 * a save on IO. Saves and init take the same mutex, so they run one at a time.
 */
package com.oplus.persona.business.clean.repository

import com.oplus.persona.business.clean.data.repository.MmkvRepository
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.ext.gson
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object LoggedIdManager {

    private const val TAG = "LoggedIdManager"

    /**
     * Copy-on-write, so getSsoIdList and toJson read a snapshot while other threads add or remove
     * ids.
     */
    private val loggedIds = CopyOnWriteArrayList<String>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val storeMutex = Mutex()

    fun addSsoId(ssoId: String) {
        PsnLog.instance.info(TAG, "addSsoId")
        // Empty ids, as sent after a failed account event, are dropped, and an id already in the
        // list is not added again.
        if (ssoId.isEmpty()) {
            return
        }
        if (loggedIds.contains(ssoId)) {
            return
        }
        loggedIds.add(ssoId)
        saveData()
    }

    private fun loadSsoIds(): List<String> {
        val content: String = MmkvRepository.get("persona_business", "sso_id", "")
        return if (content.isEmpty()) {
            ArrayList()
        } else {
            // Malformed JSON is logged and treated as no stored ids.
            val parsed: Any? = try {
                gson.fromJson(content, List::class.java)
            } catch (e: Exception) {
                PsnLog.instance.error("GsonExt", "type:${List::class.java.name} toJsonElement error,", e)
                null
            }
            @Suppress("UNCHECKED_CAST")
            (parsed as List<String>?) ?: ArrayList()
        }
    }

    fun getSsoIdList(): List<String> {
        return loggedIds.toList()
    }

    fun init() {
        // UNDISPATCHED starts the body on the caller's thread right away instead of waiting for an
        // IO thread.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { storeMutex.withLock {
            PsnLog.instance.info(TAG, "init start")
            val list = loadSsoIds()
            loggedIds.addAll(list)
            if (list.isEmpty()) {
                val ssoids = MemoryDatabase.getInstance(AppContextHolder.instance.appContext)
                    .memoryDao().getUserIdsByUserBehavior()
                if (ssoids.isNotEmpty()) {
                    loggedIds.addAll(ssoids)
                    saveData()
                }
            }
            PsnLog.instance.info(TAG, "init end")
        } }
    }

    fun removeSsoIds(ssoIds: List<String>) {
        PsnLog.instance.info(TAG, "removeSsoIds")
        if (ssoIds.isEmpty()) {
            return
        }
        loggedIds.removeAll(ssoIds)
        saveData()
    }

    private fun saveData() {
        PsnLog.instance.info(TAG, "saveData")
        // The save runs later on IO and serializes the list as it stands then, so several quick
        // changes may each write the latest state.
        scope.launch {
            storeMutex.withLock {
                MmkvRepository.put("persona_business", "sso_id", loggedIds.toJson())
            }
        }
    }
}
