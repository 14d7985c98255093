/*
 * Drives one index notification through the started, progress, finished and failed states, with
 * AiSearchNotificationUtil building each notification from a numeric state. showIndexStarted
 * clears the cached builder. The first showIndexProgress after that creates and caches a builder
 * and the NotificationManager, and later progress calls only change the progress value on the
 * cached builder. Finished and failed cancel the current notification and post a new one. Every
 * post goes through postNotification under a single id.
 */
package com.oplus.oss.common.ai.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.oplus.oss.enginecore.indexengine.FullIndexManager

object IndexNotificationHelper {
    /**
     * The builder holds a Context, hence the lint suppression; it is reused across progress calls
     * until showIndexStarted clears it.
     */
    @SuppressLint("StaticFieldLeak")
    private var notificationBuilder: NotificationCompat.Builder? = null

    private var notificationManager: NotificationManager? = null

    @JvmStatic
    fun showIndexStarted(context: Context) {
        AiSearchNotificationUtil.cancelIndexNotification()
        notificationBuilder = null
        val builder = AiSearchNotificationUtil.createIndexNotificationBuilder(
            context,
            state = 1
        )
        val notification = builder.build()
        postNotification(context, notification)
    }

    @JvmStatic
    fun showIndexProgress(context: Context, progress: Int) {
        // The first progress call after a start builds the notification with the given progress
        // and captures the manager used for the active check below.
        if (notificationBuilder == null) {
            notificationBuilder = AiSearchNotificationUtil.createIndexNotificationBuilder(
                context,
                state = 2,
                progress = progress
            )
            notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        } else {
            val manager = notificationManager
            // If the index notification is no longer active, the update is dropped instead of
            // posting it again.
            if (manager != null &&
                !AiSearchNotificationUtil.isIndexNotificationActive(manager)
            ) {
                return
            }
            // Determinate progress against a fixed maximum of 100.
            notificationBuilder?.setProgress(100, progress, false)
        }
        notificationBuilder?.let {
            val notification = it.build()
            postNotification(context, notification)
        }
    }

    @JvmStatic
    fun showIndexFinished(context: Context) {
        AiSearchNotificationUtil.cancelIndexNotification()
        val builder = AiSearchNotificationUtil.createIndexNotificationBuilder(
            context,
            state = 4
        )
        val notification = builder.build()
        postNotification(context, notification)
    }

    @JvmStatic
    fun showIndexFailed(context: Context, failType: FullIndexManager.IndexFailType) {
        AiSearchNotificationUtil.cancelIndexNotification()
        val builder = AiSearchNotificationUtil.createIndexNotificationBuilder(
            context,
            state = 3,
            failType = failType
        )
        val notification = builder.build()
        postNotification(context, notification)
    }

    @JvmStatic
    fun postNotification(context: Context, notification: Notification) {
        // Without the POST_NOTIFICATIONS grant the notification is dropped silently. Every state
        // posts under id 100, so each post replaces the previous one.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(
                100,
                notification
            )
        }
    }
}
