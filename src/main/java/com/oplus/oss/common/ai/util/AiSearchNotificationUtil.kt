/*
 * Builds and cancels the notifications for AI search and its index build.
 * createAiSearchNotification returns a finished Notification, optionally with storage-settings and
 * dismiss actions. For low-priority calls it returns null unless a notification with id 100 is
 * already showing. createIndexNotificationBuilder maps an integer index state to texts, a progress
 * bar and a cancel or retry action, and returns the builder rather than a Notification. Both
 * builders register their channel on every call, picking "ai_search_low" or "ai_search_high" by
 * importance, and cancelIndexNotification removes id 100, the same id that
 * isIndexNotificationActive looks for.
 */
package com.oplus.oss.common.ai.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.oplus.oss.CloseNotificationActivity
import com.oplus.oss.R
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.enginecore.indexengine.FullIndexManager

internal object AiSearchNotificationUtil {

    @JvmStatic
    fun cancelIndexNotification() {
        // It uses the app-wide context from ContextUtils instead of a passed one, so it can be
        // called without a Context; only id 100 is removed.
        NotificationManagerCompat.from(ContextUtils.getContext()).cancel(100)
    }

    @JvmStatic
    fun createAiSearchNotification(
        context: Context,
        title: String,
        content: String,
        state: Boolean,
        openSetting: Boolean = false,
        intent: Boolean = true,
        isLowPriority: Boolean = false,
        notManualCancelEnable: Boolean = true
    ): Notification? {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // 仅在低优先级通知（进度条）时检测
        if (isLowPriority && !isIndexNotificationActive(manager)) {
            // A null result means nothing was built; when isLowPriority is false this check is
            // skipped and a Notification is always returned.
            return null
        }

        // 区分重要性（紧急和低优先级）
        val notificationImportance = if (isLowPriority) {
            NotificationManager.IMPORTANCE_LOW
        } else {
            NotificationManager.IMPORTANCE_HIGH
        }
        // Re-registering an existing channel id does not raise its importance, so each importance
        // level gets its own channel id instead of sharing one.
        val notificationChannelId = if (isLowPriority) {
            "ai_search_low"
        } else {
            "ai_search_high"
        }

        val channel = NotificationChannel(
            notificationChannelId,
            context.getString(R.string.app_name),
            notificationImportance
        )
        manager.createNotificationChannel(channel)

        // When openSetting is false a bare Intent is wrapped, and with intent=true that
        // PendingIntent still becomes the content intent.
        val applicationInfoIntent: Intent = if (openSetting) {
            Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            }
        } else {
            Intent()
        }

        // Request codes 2, 0, 3 and 1 keep these PendingIntents apart. An equal Intent with the same
        // code would share one PendingIntent, and FLAG_UPDATE_CURRENT would replace its extras.
        val applicationInfoPendingIntent = PendingIntent.getActivity(
            context,
            2,
            applicationInfoIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // On systems with channels the channel importance decides, so PRIORITY_HIGH is still set
        // for low-priority calls; setOngoing uses notManualCancelEnable, which defaults to true,
        // so by default the user cannot swipe the notification away, while setAutoCancel(true)
        // removes it on tap.
        val builder = NotificationCompat.Builder(context, notificationChannelId)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(if (intent) applicationInfoPendingIntent else null)
            .setSmallIcon(R.mipmap.dmp_icon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true)
            .setOngoing(notManualCancelEnable)

        if (openSetting) {
            // getActivities starts these as one back stack, with the settings screen below and
            // CloseNotificationActivity on top.
            val intentArray = arrayOf(
                Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                Intent(context, CloseNotificationActivity::class.java)
            )
            val managerIntent = PendingIntent.getActivities(
                context,
                0,
                intentArray,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Extras are not part of PendingIntent identity. This intent uses code 3 so it stays
            // apart from the cancel and retry intents below, which use code 1 and the same component.
            val closeNotificationIntent = PendingIntent.getActivity(
                context,
                3,
                Intent(context, CloseNotificationActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Both button labels depend on state: true picks the create-index texts, false the
            // create-index-fail texts.
            builder.addAction(
                R.mipmap.dmp_icon,
                context.getText(getMemoryManagementStringRes(state)),
                managerIntent
            )
            builder.addAction(
                R.mipmap.dmp_icon,
                context.getText(getIgnoreActionStringRes(state)),
                closeNotificationIntent
            )
        }

        return builder.build()
    }

    @JvmStatic
    fun createIndexNotificationBuilder(
        context: Context,
        state: Int,
        progress: Int = 0,
        failType: FullIndexManager.IndexFailType? = null
    ): NotificationCompat.Builder {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // state: 1、2=进行中（显示进度）, 3=失败, 4=完成
        val notificationImportance = if (state == 2) {
            NotificationManager.IMPORTANCE_LOW
        } else {
            NotificationManager.IMPORTANCE_HIGH
        }
        // Only state 2 uses the low channel; for example, state 1 posts on "ai_search_high" with
        // IMPORTANCE_HIGH, and so do states 3 and 4.
        val notificationChannelId = if (state == 2) {
            "ai_search_low"
        } else {
            "ai_search_high"
        }

        val channel = NotificationChannel(
            notificationChannelId,
            context.getString(R.string.app_name),
            notificationImportance
        )
        manager.createNotificationChannel(channel)

        // first becomes the title and second the body; the body is "" for states 1, 2 and 4 and
        // for failTypes without their own text.
        val statusTexts = getIndexStatusTexts(context, state, failType)

        val builder = NotificationCompat.Builder(context, notificationChannelId)
            .setContentTitle(statusTexts.first)
            .setContentText(statusTexts.second)
            .setContentIntent(null)
            .setSmallIcon(R.mipmap.dmp_icon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(NotificationCompat.BigTextStyle().bigText(statusTexts.second))
            .setAutoCancel(false)
            .setOngoing(false)

        if (state == 1) {
            // State 1 shows an empty bar at 0 of 100 and ignores progress.
            builder.setProgress(100, 0, false)
        } else if (state == 2) {
            // progress is drawn against a max of 100 without clamping, so 45 shows as 45 percent.
            builder.setProgress(100, progress, false)
        }

        if (state == 1 || state == 2) {
            // 正在建立和更新的过程中点击ACTION进入“取消”的状态
            val cancelIntent = Intent(context, CloseNotificationActivity::class.java)
            // The action is told apart only by the "buttonAction" extra, because the component is
            // the same for cancel and retry.
            cancelIntent.putExtra("buttonAction", "cancel")
            val cancelPI = PendingIntent.getActivity(
                context,
                1,
                cancelIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(
                R.mipmap.dmp_icon,
                context.getString(R.string.cancel),
                cancelPI
            )
        } else if (state == 3) {
            val retryIntent = Intent(context, CloseNotificationActivity::class.java)
            retryIntent.putExtra("buttonAction", "retry")
            // This uses the same request code and component as the cancel intent, so it resolves
            // to that PendingIntent, and FLAG_UPDATE_CURRENT sets its extra to "retry".
            val retryPendingIntent = PendingIntent.getActivity(
                context,
                1,
                retryIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(
                R.mipmap.dmp_icon,
                context.getString(R.string.ai_update_index_retry),
                retryPendingIntent
            )
        }

        return builder
    }

    @JvmStatic
    fun getIgnoreActionStringRes(state: Boolean): Int {
        // The Boolean picks between the create-index and create-index-fail ignore labels.
        return if (state) {
            R.string.ai_create_index_ignore
        } else {
            R.string.create_index_fail_ignore
        }
    }

    @JvmStatic
    fun getMemoryManagementStringRes(state: Boolean): Int {
        return if (state) {
            R.string.ai_create_index_memory_management
        } else {
            R.string.create_index_fail_memory_management
        }
    }

    @JvmStatic
    private fun getIndexStatusTexts(
        context: Context,
        state: Int,
        failType: FullIndexManager.IndexFailType?
    ): Pair<String, String> {
        // For example, state 3 with FAIL_LOW_BATTERY gives (ai_update_index_fail,
        // ai_update_index_low_battery), state 3 with a null failType gives (ai_update_index_fail,
        // ""), and an unknown state such as 5 gives ("", "").
        return when(state) {
            1, 2 -> Pair(context.getString(R.string.ai_update_index_progress), "")
            3 -> when (failType) {
                FullIndexManager.IndexFailType.FAIL_LOW_STORAGE_SPACE -> {
                    Pair(context.getString(R.string.ai_update_index_fail), context.getString(R.string.ai_update_index_low_memory))
                }
                FullIndexManager.IndexFailType.FAIL_LOW_BATTERY -> {
                    Pair(context.getString(R.string.ai_update_index_fail), context.getString(R.string.ai_update_index_low_battery))
                }
                FullIndexManager.IndexFailType.FAIL_TEMPERATURE_TOO_HIGH -> {
                    Pair(context.getString(R.string.ai_update_index_fail), context.getString(R.string.ai_update_index_temperature_too_high))
                }
                else -> Pair(context.getString(R.string.ai_update_index_fail), "")
            }
            4 ->  Pair(context.getString(R.string.ai_update_index_complete), "")
            else -> Pair("","")
        }
    }

    @JvmStatic
    fun isIndexNotificationActive(manager: NotificationManager?): Boolean {
        // activeNotifications lists only this app's notifications; an empty list becomes null
        // through takeIf, and that null ends as false.
        manager?.let {
            return it.activeNotifications
                .takeIf { it.isNotEmpty() }
                ?.map { it.id }
                ?.contains(100) == true
        }
        return false
    }
}
