/*
 * Converts between Bundles and the impress engine's models. Incoming Bundles become an
 * ImpressAccessAggregate stamped with the receive time, and an AIImpressData result is flattened
 * into a Bundle under fixed keys. extractFromBundle builds the query form, carrying a
 * QueryBehavior and a placeholder account that holds only the user id. restoreFromBundle builds
 * the update form, carrying an UpdateBehavior and a full AccountData when one can be resolved.
 * Both derive the snapshot-update flag and the request id the same way.
 */
package com.oplus.persona.business.engine.impress.data.convert

import android.os.Bundle
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.impress.data.behavior.ImpressAccessAggregate
import com.oplus.persona.business.engine.impress.data.behavior.QueryBehavior
import com.oplus.persona.business.engine.impress.data.behavior.UpdateBehavior
import com.oplus.persona.business.engine.impress.data.model.AIImpressData
import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.business.engine.impress.data.model.UpdateImpressData

class ImpressBundleConverter : BundleConverter<ImpressAccessAggregate, AIImpressData>() {


    /**
     * 解析账户数据
     */
    private fun parseAccountData(bundle: Bundle): AccountData? {
        // A parcelled AccountData under account_data takes precedence. Otherwise all three
        // separate strings must be non-blank, so a missing or blank token, for example, yields
        // null rather than a partial account.
        return if (bundle.containsKey("account_data")) {
            bundle.getParcelable(
                "account_data", AccountData::class.java
            )
        } else {
            val userId = bundle.getString("user_id")
            val userToken = bundle.getString("user_token")
            val accountDeviceId = bundle.getString("account_device_id")
            if (!userId.isNullOrBlank() && !userToken.isNullOrBlank() && !accountDeviceId.isNullOrBlank()) {
                AccountData(
                    userId = userId,
                    userToken = userToken,
                    accountDeviceId = accountDeviceId
                )
            } else {
                null
            }
        }
    }

    /**
     * 从bundle中组装ImpressAccessAggregate信息
     */
    override fun extractFromBundle(bundle: Bundle): ImpressAccessAggregate {
        // The two-argument getString falls back to "" when the key is absent or null, so uid is
        // not null here and the later !! does not throw.
        val uid = bundle.getString(
            "user_id", ""
        )
        val receiveTime = System.currentTimeMillis()
        val accountData = AccountData(
            userId = uid!!,
            userToken = "",
            accountDeviceId = ""
        )

        // Without a query_data_set integer list, query stays null.
        val query = bundle.getIntegerArrayList("query_data_set")?.let { data ->
            QueryBehavior(
                queryDataSet = data,
                queryRealTime = bundle.getBoolean("query_real_time", false),
            )
        }
        // An explicit update_remote_snapshot wins; otherwise the flag is the inverse of
        // query_real_time, so a Bundle with only query_real_time = true gives false, and one with
        // neither key also gives false.
        val isShouldUpdateSnapshot = if (bundle.containsKey("update_remote_snapshot")) {
            bundle.getBoolean("update_remote_snapshot", true)
        } else if (bundle.containsKey("query_real_time")) {
            !bundle.getBoolean("query_real_time", false)
        } else {
            false
        }
        val requestId = bundle.getString("request_id", "")
        return ImpressAccessAggregate(
            accessTime = receiveTime,
            userAccount = accountData,
            query = query,
            shouldUpdateSnapshot = isShouldUpdateSnapshot,
            requestId = requestId
        )
    }

    /**
     * 打包AIImpressData信息到Bundle
     */
    override fun packToBundle(data: AIImpressData): Bundle {
        return Bundle().apply {
            putLong("id", data.id)
            putStringArrayList("data_source", data.dataSource)
            putStringArrayList("labels", data.memoryTags)
            putStringArrayList("memories", data.memories)
            putBoolean("state_exposure", data.isPageAccessed)
        }
    }


    /**
     * 从bundle中解析出ImpressAccessAggregate信息
     */
    override fun restoreFromBundle(bundle: Bundle): ImpressAccessAggregate {
        val receiveTime = System.currentTimeMillis()
        val accountData = parseAccountData(bundle)

        val updateData = bundle.getParcelable(
            "update_data", UpdateImpressData::class.java
        )
        // The mere presence of initRemoteSnapshot forces mode 5 whatever its value; otherwise
        // updateMode is read, defaulting to 0.
        val updateMode = if (bundle.containsKey("initRemoteSnapshot")) {
            5
        } else {
            bundle.getInt("updateMode", 0)
        }
        val update = UpdateBehavior(updateData, updateMode)
        val isShouldUpdateSnapshot = if (bundle.containsKey("update_remote_snapshot")) {
            bundle.getBoolean("update_remote_snapshot", true)
        } else if (bundle.containsKey("query_real_time")) {
            !bundle.getBoolean("query_real_time", false)
        } else {
            false
        }
        val requestId = bundle.getString("request_id", "")
        return ImpressAccessAggregate(
            accessTime = receiveTime,
            userAccount = accountData,
            update = update,
            shouldUpdateSnapshot = isShouldUpdateSnapshot,
            requestId = requestId,
        )
    }
}
