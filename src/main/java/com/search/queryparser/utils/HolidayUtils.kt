/*
 * Turns raw holiday rows into TimeRange lists keyed by holiday name and formats today's date as a
 * string. changeDataToUseHoliday walks each year's rows and hands every start and end string to
 * changeStrToTimeRange. That method converts the exclusive end into an inclusive last day and
 * stores year, month and day as separate ranges.
 */
package com.search.queryparser.utils

import android.icu.util.Calendar
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object HolidayUtils {
    /**
     * Both strings must be "year-month-day" with numeric parts; fewer than three parts or a
     * non-number throws. Each of year, month and day becomes its own from–to range.
     */
    private fun changeStrToTimeRange(startTime: String, endTime: String): TimeRange {
        val startTimeList: Array<String> =
            startTime.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // 使用LocalDate进行时间处理
        val endDate = LocalDate.of(
            endTime.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt(),
            endTime.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toInt(),
            endTime.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2].toInt()
        )
        // The end date is exclusive, so one day is subtracted: an end of year Y, month 1, day 1
        // becomes year Y-1, month 12, day 31. Going through LocalDate handles month and year
        // rollover correctly.
        val resetDate = endDate.minus(1, ChronoUnit.DAYS)

        val returnTimeRange = TimeRange()
        returnTimeRange.setTimeType("PUBLICHOLIDAY")
        returnTimeRange.setYearRange(
            startTimeList[0].toInt(),
            resetDate.getYear()
        )
        returnTimeRange.setMonthRange(
            startTimeList[1].toInt(),
            resetDate.getMonthValue()
        )
        returnTimeRange.setDayRange(
            startTimeList[2].toInt(),
            resetDate.getDayOfMonth()
        )
        return returnTimeRange
    }

    @JvmStatic
    fun getCurrentDate(): String {
        val c: Calendar = Calendar.getInstance()
        val year: Int = c.get(Calendar.YEAR)
        // Calendar months count from zero, hence the +1.
        val month: Int = c.get(Calendar.MONTH) + 1
        val day: Int = c.get(Calendar.DATE)
        // No zero padding is added, so month 3 day 5 gives "...-3-5".
        return year.toString() + "-" + month + "-" + day
    }

    // 将原始节假日数据转换为按节日名称索引的时间范围列表
    fun changeDataToUseHoliday(basicData: HashMap<String, MutableList<MutableList<String>>>?): LinkedHashMap<String, List<TimeRange>> {
        // The LinkedHashMap keeps names in first-seen order, but years come from a HashMap, so the
        // order of years inside each list is not fixed.
        val holidaysMap = LinkedHashMap<String, MutableList<TimeRange>?>()

        if (basicData != null) {
            for (year in basicData.keys) {
                for (holiday in basicData.get(year)!!) {
                    // Each row is [name, start, end]. A name with "/" is stored under the whole
                    // name and also under each part: "A/B" puts the same range into "A/B", "A" and
                    // "B".
                    if (holiday.get(0).contains("/")) {
                        if (holidaysMap.get(holiday.get(0)) != null) {
                            val timeRangeList: MutableList<TimeRange> =
                                holidaysMap.get(holiday.get(0))!!
                            timeRangeList.add(changeStrToTimeRange(holiday.get(1), holiday.get(2)))
                            holidaysMap.put(holiday.get(0), timeRangeList)
                        } else {
                            val timeRangeList: MutableList<TimeRange> = ArrayList()
                            timeRangeList.add(changeStrToTimeRange(holiday.get(1), holiday.get(2)))
                            holidaysMap.put(holiday.get(0), timeRangeList)
                        }

                        // Trailing empty parts are dropped, so "A/" adds only "A"; a name repeated
                        // in one row, as in "A/A", gets that range twice.
                        for (singleName in holiday.get(0).split("/".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()) {
                            // Trims spaces and control characters from both ends of each part
                            // before it is used as a key.
                            val singleHoliday = singleName.trim { it <= ' ' }
                            if (holidaysMap.get(singleHoliday) != null) {
                                val timeRangeList: MutableList<TimeRange> =
                                    holidaysMap.get(singleHoliday)!!
                                timeRangeList.add(changeStrToTimeRange(holiday.get(1), holiday.get(2)))
                                holidaysMap.put(singleHoliday, timeRangeList)
                            } else {
                                val timeRangeList: MutableList<TimeRange> = ArrayList()
                                timeRangeList.add(changeStrToTimeRange(holiday.get(1), holiday.get(2)))
                                holidaysMap.put(singleHoliday, timeRangeList)
                            }
                        }
                    } else {
                        if (holidaysMap.get(holiday.get(0)) != null) {
                            val timeRangeList: MutableList<TimeRange> =
                                holidaysMap.get(holiday.get(0))!!
                            timeRangeList.add(changeStrToTimeRange(holiday.get(1), holiday.get(2)))
                            holidaysMap.put(holiday.get(0), timeRangeList)
                        } else {
                            val timeRangeList: MutableList<TimeRange> = ArrayList()
                            timeRangeList.add(changeStrToTimeRange(holiday.get(1), holiday.get(2)))
                            holidaysMap.put(holiday.get(0), timeRangeList)
                        }
                    }
                }
            }
        }

        val returnHolidays = LinkedHashMap<String, List<TimeRange>>()
        for (holiday in holidaysMap.keys) {
            // Every list is copied into a read-only List, so callers cannot change the working
            // lists; null input gives an empty map.
            returnHolidays.put(holiday, holidaysMap.get(holiday)!!.toList())
        }

        return returnHolidays
    }
}
