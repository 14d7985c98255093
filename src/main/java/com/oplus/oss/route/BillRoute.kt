/*
 * Turns a bill id into a VIEW intent on a bill detail deep link and passes it, with the incoming
 * extras, to routeInternal. openBillFromResult reshapes a result map into the bundle openBill
 * reads, copying one id under two keys.
 */
package com.oplus.oss.route

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import com.oplus.oss.common.utils.DmpLog

/**
 * Bill route (bill detail)
 */
internal object BillRoute : IRoute {
    fun openBill(extras: Bundle) {
        // Normalize billId
        val billId = extras.getString("billID") ?: extras.getString("billId") ?: extras.getString("id")
        // The elvis chain falls through only on a missing key, so a present but blank "billID"
        // stops it here; a blank or absent id ends with a log and no intent.
        if (billId.isNullOrBlank()) {
            DmpLog.error("IRoute.BillRoute", "route. invalid billId, extras=$extras")
            return
        }

        val detailUri = Uri.parse("aim://memory/normal_bill_detail?billID=$billId")
        val intent = Intent(Intent.ACTION_VIEW, detailUri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addCategory(Intent.CATEGORY_DEFAULT)
            data = detailUri
        }
        DmpLog.debug("IRoute.BillRoute", "route. uri=$detailUri")
        routeInternal(intent, extras)
    }

    fun openBillFromResult(result: Map<String, Any?>, isWindowingMode: Boolean) = openBill(
        bundleOf(
            "billID" to result["billId"]?.toString(),
            "billId" to result["billId"]?.toString(),
            "windowing_mode" to isWindowingMode
        )
    )
}
