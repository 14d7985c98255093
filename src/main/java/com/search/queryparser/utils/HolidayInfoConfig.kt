/*
 * Reads the holiday asset files: one is returned as a raw stream, the other is parsed into a list
 * of strings.
 */
package com.search.queryparser.utils

import android.content.Context
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

object HolidayInfoConfig {

    /**
     * The caller owns the returned stream and must close it; a missing or unreadable asset yields
     * null.
     */
    fun loadHolidaysInputStream(context: Context): InputStream? {
        val inputStream: InputStream?
        try {
            // 从 assets 目录读取
            inputStream = context.assets.open("holiday/domesticHoliday.json")
            return inputStream
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    fun loadLowPriorityListStream(context: Context): List<String> {
        val strings: MutableList<String> = ArrayList<String>()
        try {
            // 从 assets 目录读取
            val inputStream: InputStream = context.assets.open("holiday/lowPriorityList.json")
            // use closes the reader and the asset stream, even when reading fails.
            val jsonText: String = inputStream.bufferedReader().use { it.readText() }
            // 解析 JSON 数组
            val jsonObject = JSONObject(jsonText)
            // The file must be a JSON object with a "strings" array. Parse errors are not
            // IOExceptions, so they reach the caller, while a failed read returns an empty list.
            val jsonArray = jsonObject.getJSONArray("strings")


            // 遍历数组中的每个元素
            for (i in 0..<jsonArray.length()) {
                val holiday = jsonArray.getString(i)
                strings.add(holiday)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return strings
    }
}
