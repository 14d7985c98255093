/*
 * Opens a calendar task by id with a VIEW intent on a task content URI. The start time comes from
 * the stored index record when that holds a parseable number, otherwise from the beginTime extra;
 * the target package comes from remote config when it is present.
 */
package com.oplus.oss.route

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager

/**
 * Todo (Calendar task) route
 */
internal object TodoRoute : IRoute {
    fun openTodo(extras: Bundle) {
        val messageId = extras.getString("id")
        var startTime = extras.getLong("beginTime", 0L)

        val aiSearchPackage = ConfigManager.getInstance().rusConfig
            ?.aiSearchConfig?.aiSearchResource?.get("calendarTodo")?.`package`
        val calendarTodoId = ConfigManager.getInstance().getResourceId("calendarTodo")
        val datafieldId = ConfigManager.getInstance().getIndexConfig(calendarTodoId)
            .getStoreFieldId("start_time").toShort()

        // A field value that is not a String, or a String that does not parse as Long, leaves the
        // extras time in place.
        val startTimeFromIndex = DatabaseManager.getInstance()
            .getMetaRecordByName(calendarTodoId, messageId).getFieldValue(datafieldId) as? String

        startTimeFromIndex?.toLongOrNull()?.let {
            startTime = it
        }

        val intent = Intent("android.intent.action.VIEW").apply {
            if (aiSearchPackage?.isNotEmpty() == true) {
                setPackage(aiSearchPackage)
            }
            setDataAndType(
                Uri.parse("content://com.oplus.task/tasks/$messageId"),
                "vnd.android.cursor.item/task"
            )
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Only positive times are attached, so the default 0 means no task_begin_time extra.
            if (startTime > 0) {
                putExtra("task_begin_time", startTime)
            }
        }
        routeInternal(intent, extras)
    }
}
