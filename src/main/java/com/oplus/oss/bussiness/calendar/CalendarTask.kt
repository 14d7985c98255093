/*
 * Immutable record of one to-do task with its reminder minutes, start, update and finish times.
 */
package com.oplus.oss.bussiness.calendar

data class CalendarTask(
  val taskId: Int,
  val content: String,
  val allDay: Int,
  val star: Int,
  val rrule: String?,
  val timeZone: String?,
  val remindTime: List<Int>?,
  val startTime: String?,  //dtstart是开始时间
  val updateTime: String?,
  val finishTime: String?,
)
