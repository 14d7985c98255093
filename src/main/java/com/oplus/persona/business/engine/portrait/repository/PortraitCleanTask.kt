/*
 * Clears the per-user portrait stores, either for the given ids or for every id that
 * LoggedIdManager.getSsoIdList returns.
 */
package com.oplus.persona.business.engine.portrait.repository

import com.oplus.persona.business.clean.repository.LoggedIdManager
import com.oplus.persona.business.clean.task.CleanTask

class PortraitCleanTask : CleanTask {

    companion object;

    override val name = "CleanLocalPortraitTask"
    override val priority = 1

    override suspend fun clean() {
        val allIds = LoggedIdManager.getSsoIdList()
        clean(allIds)
    }

    override suspend fun clean(allIds: List<String>) {
        // An empty id list clears nothing.
        allIds.forEach { userId ->
            PortraitStorage.getStore(userId).clear()
        }
    }
}
