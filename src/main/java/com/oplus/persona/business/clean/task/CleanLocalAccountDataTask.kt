/*
 * Removes locally stored data for signed-out accounts. clean(ids) deletes the stored impress
 * account id only if it is one of the given ids, then passes the same ids to
 * LoggedIdManager.removeSsoIds. The no-argument clean does nothing.
 */
package com.oplus.persona.business.clean.task

import com.oplus.persona.business.clean.data.repository.MmkvRepository
import com.oplus.persona.business.clean.repository.LoggedIdManager

/**
 * 清理本地账号数据任务
 */
class CleanLocalAccountDataTask : CleanTask {
    companion object {}

    override val name: String = "CleanLocalAccountDataTask"
    override val priority: Int = 2

    override suspend fun clean() {
    }

    override suspend fun clean(ids: List<String>) {
        removeImpressAccountId(ids)
        LoggedIdManager.removeSsoIds(ids)
    }

    private fun removeImpressAccountId(ids: List<String>) {
       if(ids.contains(MmkvRepository.get("persona_business", "impress_account_id", ""))){
           MmkvRepository.remove("persona_business", "impress_account_id")
       }
    }
}
