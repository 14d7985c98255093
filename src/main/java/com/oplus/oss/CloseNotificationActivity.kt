/*
 * Handles a tap on an action of notification 100. It first removes that notification, then cancels
 * the full index for "cancel" or retries it with a null argument for "retry", and finishes at once
 * without showing anything. Any other or missing buttonAction only removes the notification.
 */
package com.oplus.oss

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.indexengine.FullIndexManager

class CloseNotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val buttonAction = intent.getStringExtra("buttonAction")
        DmpLog.info("CloseNotificationActivity", "onCreate buttonAction = $buttonAction")
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.cancel(100)
        if (buttonAction == "cancel") {
            FullIndexManager.cancelIndex()
        } else if (buttonAction == "retry") {
            FullIndexManager.retryIndex(null)
        }
        finish()
    }

    companion object
}
