package com.oplus.persona.business.clean

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.oplus.persona.common.log.PsnLog

/**
 * Failures, such as the provider being absent, are logged and not thrown. The returned Bundle is
 * ignored.
 */
fun cleanAccount(context: Context, accountIds: List<String>) {
    runCatching {
        val bundle = Bundle().apply {
            putStringArrayList("accountIds", ArrayList(accountIds))
        }
        val uri = Uri.parse("content://com.oplus.persona.clean")
        context.contentResolver.call(uri, "clean_account", null, bundle)
    }.onFailure { e ->
        PsnLog.info("CleanCommands", "cleanAccount failed: ${e.message}")
    }
}
