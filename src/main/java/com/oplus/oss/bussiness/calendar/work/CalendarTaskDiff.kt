/*
 * Compares two task lists by taskId. It reports new or changed ids and removed ids by filling
 * lists that the caller owns, and it returns whether it found any difference. Both lists are
 * indexed into maps first, so each lookup is a map hit rather than a scan.
 */
package com.oplus.oss.bussiness.calendar.work

import com.oplus.oss.bussiness.calendar.CalendarTask

class CalendarTaskDiff(var currentTasks: List<CalendarTask>, var previousTasks: List<CalendarTask>) {

    /**
     * 对比当前的任务数据与历史的任务数据，分别获得更新状态、新增状态、删除状态的日历任务数据
     *
     * 将当前的全部日历任务数据（currentTask）与之前的全部日历任务数据（previousTask）进行对比，
     *
     * 对比规则如下：
     *  1. 如果某个日历任务数据在previousTasks中不存在 ==> 该日历任务数据属于“新增状态”的日历任务数据
     *  2. 如果某个日历任务数据在currentTasks中不存在 ==> 该日历任务数据属于“删除状态”的日历任务数据
     *  3. 如果某个日历任务数据在currentTasks、previousTasks都存在，但其属性值发生了更改 ==> 该日历任务数据属于“更新状态”的日历任务数据
     */
    fun compareTasks(updatedIds: MutableList<String>, deletedIds: MutableList<String>): Boolean {
        // 提前构建 Map，将时间复杂度从 O(n*m) 降低到 O(n+m)
        val currentTasksMap = currentTasks.associateBy{ it.taskId }
        // If two tasks share a taskId, associateBy keeps only the last one for that id, so earlier
        // duplicates take no part in the lookups.
        val previousTasksMap = previousTasks.associateBy{ it.taskId }
        var hasChanges = false
        // 检查更新状态和新增状态的日历任务数据
        for (currentTask in currentTasks) {
            val previousTask = previousTasksMap.get(currentTask.taskId)
            if (previousTask == null) {
                // 如果当前的新日历任务数据在历史列表中不存在，那么这个日程任务数据属于新增状态的日历任务数据，需要通知应用进行索引更新
                updatedIds.add(currentTask.taskId.toString())
                hasChanges = true
            } else if (currentTask != previousTask) {
                updatedIds.add(currentTask.taskId.toString())
                hasChanges = true
            }
        }
        // 检查删除状态的日历任务数据
        for (previousTask in previousTasks) {
            if (!currentTasksMap.containsKey(previousTask.taskId)) {
                deletedIds.add(previousTask.taskId.toString())
                hasChanges = true
            }
        }
        return hasChanges
    }
}
