/*
 * Collects to-do tasks from a content provider and attaches the reminder minutes of each task. In
 * the read path, collectOnReadData adds a deleted = 0 filter and lets the base collector fetch the
 * task records. It then takes the smallest and largest task ids as an inclusive range and reads
 * reminders for that range from the first extra URI. Those reminders are merged in as one record
 * per task id holding a comma-joined list of minutes. A separate path,
 * loadCurrentTasksWithRemindTime, reads the whole reminder table into a map, then every
 * non-deleted task from the base URI, and pairs each task with its list. Both paths need
 * mQueryRequest to hold at least one extra URI.
 */
package com.oplus.oss.bussiness.calendar.datacollector

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import com.oplus.oss.bussiness.calendar.CalendarTask
import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector
import com.oplus.oss.bussiness.framework.datacollector.DataSet
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.ProviderUtils
import org.json.JSONException
import org.json.JSONObject

internal class CalendarTodoDataCollector(resID: Int) : AbstractDataCollector(resID) {
  /**
   * Only used by loadCurrentTasksWithRemindTime; each column maps to a CalendarTask field.
   */
  private val taskProjection = arrayOf(
    ID, CONTENT, ALL_DAY, STAR, RRULE, FINISH_TIME, DTSTART, TIME_ZONE, UPDATE_TIME
  )
  /**
   * A task may have several reminder rows, one per reminder, each giving minutes for a task_id.
   */
  private val reminderProjection = arrayOf(TASK_ID, MINUTES)

  companion object {
    /**
     * 任务ID
     */
    const val TASK_ID = "task_id"
    const val ID = "_id"

    /**
     * 创建任务的包
     */
    const val CREATE_PACKAGE = "create_package"

    /**
     * 任务内容
     */
    const val CONTENT = "content"

    /**
     * 是否是全天事件
     */
    const val ALL_DAY = "allDay"

    const val STAR = "star"

    /**
     * 事件的重复规则。该字段是 iCalendar RFC 中规定的 RRULE
     */
    const val RRULE = "rrule"

    /**
     * 日程结束时间
     */
    const val FINISH_TIME = "finish_time"

    /**
     * 日程开始时间
     */
    const val DTSTART = "dtstart"

    /**
     * 任务更新时间
     */
    const val UPDATE_TIME = "update_time"

    /**
     * 是否删除
     */
    const val DELETED = "deleted"

    /**
     * 任务的CreateTime
     */
    const val CREATE_TIME = "create_time"

    /**
     * 时区
     */
    const val TIME_ZONE = "timezone"

    /**
     * 任务提醒的分钟
     */
    const val MINUTES = "minutes"

    /**
     * 该任务的提醒列表
     */
    const val REMIND_TIMES = "remindTimes"
    private const val TAG = "TodoDataCollector"
    // Bundle keys that carry the inclusive id range from createQueryArgs to collectRemindTimes.
    private const val QUERY_ARG_FROM_ID = "from_id"
    private const val QUERY_ARG_END_ID = "end_id"
  }

  @SuppressLint("Range")
  private fun collectRemindTimes(args: Bundle): DataSet<*> {
    // Reminders live under the first extra URI; an empty list throws here.
    val uri = mQueryRequest.getExtraUriList()[0]
    val dataSet = GeneralDataCache(mResourceId, mWorkName)
    // Inclusive range, so reminder rows for any id between the bounds match, even ids absent from
    // the collected tasks.
    val taskIdQueryCond = "$TASK_ID >= ? AND $TASK_ID <= ?"
    val taskIdQueryCondArgs = arrayOfNulls<String>(2)
    val fromId = args.getLong(QUERY_ARG_FROM_ID)
    val endId = args.getLong(QUERY_ARG_END_ID)
    val queryArgs = Bundle().apply {
      putString("selection", taskIdQueryCond)
      taskIdQueryCondArgs[0] = fromId.toString()
      taskIdQueryCondArgs[1] = endId.toString()
      putStringArray(
        "selectionArgs", taskIdQueryCondArgs
      )
    }
    val remindTimesArrayMap = mutableMapOf<Int, MutableList<Int>>()
    ProviderUtils.queryOrThrow(uri, reminderProjection, queryArgs).use {
      while (it.moveToNext()) {
        val taskId = it.getInt(it.getColumnIndex(TASK_ID))
        val minutes = it.getInt(it.getColumnIndex(MINUTES))
        // Groups minutes per task in cursor order, e.g. rows (5,10), (5,30), (7,0) give {5: [10,
        // 30], 7: [0]}.
        remindTimesArrayMap.computeIfAbsent(taskId) { mutableListOf() }
          .add(minutes)
      }
    }
    DmpLog.debug(TAG, "remindTimes = ${remindTimesArrayMap.size}")
    remindTimesArrayMap.forEach { (taskId, remindTimesIntArray) ->
      val remindTimes = remindTimesIntArray.joinToString(",")
      val resultJsonObject = JSONObject().apply {
        // If a put throws, the record is still added with whatever fields were set before the
        // failure.
        try {
          put(ID, taskId)
          put(REMIND_TIMES, remindTimes)
        } catch (e: JSONException) {
          DmpLog.error(TAG, "Error creating JSON object: ${e.message}")
        }
      }
      dataSet.add(taskId, ResourceRecord(mResourceId, resultJsonObject))
    }
    return dataSet
  }

  private fun createQueryArgs(dataSet: DataSet<*>): Bundle? {
    // Scans every key to find the lowest and highest task id.
    val sparseArray = dataSet.getKeyArray()
    val size = sparseArray.size()
    var max = Int.MIN_VALUE
    var min = Int.MAX_VALUE
    for (i in 0 until size) {
      val item = sparseArray.valueAt(i)
      if (item > max) max = item
      if (item < min) min = item
    }
    // A bound left at its start value means there were no keys, or only keys at an Int extreme; no
    // range is built then. For ids {3, 9, 5}, min is 3 and max is 9.
    if (Int.MIN_VALUE == max || Int.MAX_VALUE == min) {
      DmpLog.error(
        TAG, "createQueryArgs ignore extra data" +
            ", data size:" + dataSet.size() +
            ", id size:" + sparseArray.size() +
            ", max:" + max +
            ", min:" + min
      )
      return null
    }
    val queryArgs = Bundle().also {
      it.putLong(QUERY_ARG_FROM_ID, min.toLong())
      it.putLong(QUERY_ARG_END_ID, max.toLong())
    }
    DmpLog.debug(TAG, "queryArgs: $queryArgs")
    return queryArgs
  }

  /**
   * 加载所有提醒时间
   * @return Map<taskId, List<minutes>>
   */
  @SuppressLint("Range")
  private fun loadAllRemindTimes(): Map<Int, MutableList<Int>> {
    // Same reminder URI as collectRemindTimes but with no selection, so every reminder row is
    // read.
    val uri = mQueryRequest.getExtraUriList()[0]
    val remindTimesMap = mutableMapOf<Int, MutableList<Int>>()
    
    // A null cursor leaves the map empty, so every task then gets a null reminder list.
    ContextUtils.getContext().contentResolver.query(
      uri,
      reminderProjection,
      null,
      null,
      null
    )?.use { cursor ->
      while (cursor.moveToNext()) {
        val taskId = cursor.getInt(cursor.getColumnIndex(TASK_ID))
        val minutes = cursor.getInt(cursor.getColumnIndex(MINUTES))
        remindTimesMap.computeIfAbsent(taskId) { mutableListOf() }.add(minutes)
      }
    }
    return remindTimesMap
  }
  
  override fun collectOnReadData(): DataSet<*> {
    // Adds the deleted = 0 filter to the shared request before the base collector runs.
    mQueryRequest.addCondition(DELETED, "0")
    // Throws if the base collector returns null.
    val bundle = super.collectOnReadData()!!
    // Without an id range, the task records are returned without reminders.
    val args = createQueryArgs(bundle) ?: return bundle
    bundle.merge(collectRemindTimes(args))
    return bundle
  }
  
  /**
   * 实时加载当前有效的任务及其提醒时间
   * @return 任务列表，每个任务包含提醒时间信息
   */
  @SuppressLint("Range")
  fun loadCurrentTasksWithRemindTime(): List<CalendarTask> {
    val tasks = mutableListOf<CalendarTask>()
    // Tasks come from the base URI, while reminders come from the first extra URI.
    val uri = mQueryRequest.getBaseUri()
    
    // 加载所有提醒时间
    val allRemindTimes = loadAllRemindTimes()
    
    // 加载所有任务，过滤掉已删除的
    ContextUtils.getContext().contentResolver.query(
      uri,
      taskProjection,
      "$DELETED = 0",
      null,
      null
    )?.use { cursor ->
      while (cursor.moveToNext()) {
        // The task's _id is the key matched against task_id in the reminder map.
        val taskId = cursor.getInt(cursor.getColumnIndex(ID))
        val content = cursor.getString(cursor.getColumnIndex(CONTENT))
        val allDay = cursor.getInt(cursor.getColumnIndex(ALL_DAY))
        val star = cursor.getInt(cursor.getColumnIndex(STAR))
        val rruleIndex = cursor.getColumnIndex(RRULE)
        // Nullable columns are checked with isNull so that absent values are kept as null.
        val rrule: String? = if (cursor.isNull(rruleIndex)) null else cursor.getString(rruleIndex)
        val timeZoneIndex = cursor.getColumnIndex(TIME_ZONE)
        val timeZoneStr: String? = if (cursor.isNull(timeZoneIndex)) null else cursor.getString(timeZoneIndex)
        // dtstart
        val dtStartIndex = cursor.getColumnIndex(DTSTART)
        val dtStartStr: String? = if (cursor.isNull(dtStartIndex)) null else cursor.getString(dtStartIndex)
        val updateTimeIndex = cursor.getColumnIndex(UPDATE_TIME)
        val updateTime: String? = if (cursor.isNull(updateTimeIndex)) null else cursor.getString(updateTimeIndex)
        val finishTimeIndex = cursor.getColumnIndex(FINISH_TIME)
        val finishTime: String? = if (cursor.isNull(finishTimeIndex)) null else cursor.getString(finishTimeIndex)
        // 获取该任务的提醒时间列表
        val taskRemindTimes = allRemindTimes[taskId]
        val task = CalendarTask(
          taskId = taskId,
          content = content!!,
          allDay = allDay,
          star = star,
          rrule = rrule,
          timeZone = timeZoneStr,
          remindTime = taskRemindTimes,
          startTime = dtStartStr,
          updateTime = updateTime,
          finishTime = finishTime
        )
        tasks.add(task)
      }
    }
    // Empty if the task query returns null or no rows.
    return tasks
  }
}
