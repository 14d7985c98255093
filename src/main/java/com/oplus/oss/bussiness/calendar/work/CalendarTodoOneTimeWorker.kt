/*
 * Keeps the search index of calendar to-do tasks in step with the calendar. It stores a JSON
 * snapshot of the task list in scoped prefs and diffs each fresh load against that snapshot. Init
 * clears the index, runs the base init and stores a first snapshot. Full-query and change
 * callbacks both run the same sync: it deletes removed ids, re-indexes new or changed ids through
 * the base update path, and only then overwrites the snapshot. If a run fails, the old snapshot
 * stays, so the next run finds the same differences again.
 */
package com.oplus.oss.bussiness.calendar.work

import android.content.Context
import android.os.BaseBundle
import android.text.TextUtils
import androidx.work.WorkerParameters
import com.google.gson.reflect.TypeToken
import com.oplus.oss.bussiness.calendar.CalendarTask
import com.oplus.oss.bussiness.calendar.datacollector.CalendarTodoDataCollector
import com.oplus.oss.bussiness.framework.IndexStatusManager
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory
import com.oplus.oss.bussiness.general.work.TextProcessAbstractWork
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.ProviderUtils
import com.oplus.oss.enginecore.indexengine.IndexWriter
import com.oplus.oss.enginecore.storageengine.adapter.TableAdapter
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs
import java.util.ArrayList

private const val TAG = "CalendarTodoOneTimeWorker"

class CalendarTodoOneTimeWorker(context: Context, workerParams: WorkerParameters) :
    TextProcessAbstractWork(context, workerParams) {
    companion object {
        /**
         * Prefs key for the JSON array of the last indexed tasks; the prefs are scoped by resource
         * id.
         */
        const val KEY_CALENDAR_TASKS = "calendarTasks"
    }

    override fun doInitWork(): Boolean {
        val indexInitStatus = IndexStatusManager.getInstance().getInitStatus(mResource)
        // Init statuses 0 and 3 are treated as needing no rebuild; any other status clears the
        // index and runs a full reinit.
        if (indexInitStatus == 0 || indexInitStatus == 3) {
            DmpLog.report(TAG, "calendar task indexInitStatus is $indexInitStatus, no need reInit")
            return true
        }
        if (!IndexWriter.clearIndex(mResourceId)) {
            DmpLog.error(TAG, "doInitWork clear failed")
            return false
        }
        if (!super.doInitWork()) {
            DmpLog.error(TAG, "doInitWork failed")
            return false
        }
        val dataCollector = DataCollectorFactory.getDataCollector(mResource)
               as CalendarTodoDataCollector
        val currentTasks = dataCollector.loadCurrentTasksWithRemindTime()
        // An empty load writes nothing, so a snapshot that is already stored stays as it is.
        if (currentTasks.isNotEmpty()) {
            saveCalendarTasksToDbPrefs(currentTasks)
        }
        return true
    }

    override fun doFullQueryWork(): Boolean {
        return doCalendarTasksSync()
    }

    override fun doOnChangeWork(): Boolean {
        DmpLog.debug(TAG, "onChange method:$mMethod, resource:$mResource, extra:$mExtras")
        BuriedManager.getInstance().addWorkStatus(id, "doing")
        val extras: BaseBundle? = mExtras
        if (extras == null) {
            DmpLog.error(TAG, "onChange extra is null")
            BuriedManager.getInstance().addWorkStatus(id, "null extra")
            // A missing extra or uri still returns true, so the work finishes without syncing
            // anything.
            return true
        }
        val uri = extras.getString("uri")
        if (TextUtils.isEmpty(uri)) {
            DmpLog.error(TAG, "onChange empty uri:$uri")
            BuriedManager.getInstance().addWorkStatus(id, "empty uri")
            return true
        }
        return doCalendarTasksSync()
    }

    private fun doCalendarTasksSync(): Boolean {
        // 1. 日历任务数据的同步 : 根据每个日历任务的ID，检测其是否发生变化
        val calendarTaskDiff = loadCurrentAndPreviousTasks()
        val updateIds: MutableList<String> = ArrayList()
        val deleteIds: MutableList<String> = ArrayList()
        val hasChanges = calendarTaskDiff.compareTasks(updateIds, deleteIds)
        if (!hasChanges) {
            DmpLog.info(TAG, "All calendar tasks have no changes")
            return true
        }
        // 2.执行增量更新
        val result = delete(deleteIds.toTypedArray()) && update(updateIds.toTypedArray())
        // 3.保存日历任务到数据库
        if (result) {
            saveCalendarTasksToDbPrefs(calendarTaskDiff.currentTasks)
        }
        return result
    }

    private fun delete(ids: Array<String>): Boolean {
        if (ids.isNullOrEmpty()) {
            return true
        }
        val iw = IndexWriter(mResourceId)
        return iw.deleteByIdentifications(ids)
    }

    private fun update(ids: Array<String>): Boolean {
        if (ids.isNullOrEmpty()) {
            return true
        }
        // Replaces mExtras with query args that select only these ids, and doUpdateWork then reads
        // them. TableAdapter builds one placeholder per id, so three ids give three bound
        // arguments.
        mExtras = ProviderUtils.createQueryArgs(getTaskSelection(ids.size), ids, null)
        return doUpdateWork()
    }

    private fun getTaskSelection(paraCount: Int): String {
        return "_id IN(" + TableAdapter.buildPlaceholders(paraCount) + ")"
    }

    private fun loadCurrentAndPreviousTasks(): CalendarTaskDiff {
        val dataCollector = DataCollectorFactory.getDataCollector(mResource)
                as CalendarTodoDataCollector
        val currentTasks = dataCollector.loadCurrentTasksWithRemindTime()
        DmpLog.debug(TAG, "Current tasks size: ${currentTasks.size}")
        val tasksJson = ScopedPrefs(mResourceId).getString(KEY_CALENDAR_TASKS, "[]")
        // "[]" is the default on the first run, and a null parse result becomes an empty list.
        // Either way, every current task is reported as new.
        var previousTasks = GsonHelper.fromJsonType<List<CalendarTask>>(
            tasksJson,
            object: TypeToken<List<CalendarTask>>() {}.type)
        if (previousTasks == null) {
            previousTasks = ArrayList()
        }
        DmpLog.debug(TAG, "Previous tasks size: ${previousTasks.size}")
        return CalendarTaskDiff(currentTasks, previousTasks)
    }

    private fun saveCalendarTasksToDbPrefs(calendarTasks: List<CalendarTask>) {
        val tasksJson = GsonHelper.toJson(calendarTasks)
        ScopedPrefs(mResourceId).putValue(KEY_CALENDAR_TASKS, tasksJson)
        DmpLog.info(TAG, "Saved calendar tasks to dbPrefs, size = ${calendarTasks.size}")
    }
}
