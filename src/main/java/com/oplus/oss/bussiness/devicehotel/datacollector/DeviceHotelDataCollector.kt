/*
 * Turns hotel bookings read through DeviceTripDataProvider into ResourceRecord entries held in a
 * GeneralDataCache, either for every hotel or for a single id. Both public collect methods follow
 * one path: get the application context, query the provider, then pass the resulting list to
 * processHotelDataList. That method builds one JSON document per hotel, first with putCommon and
 * then with putHotel, and adds it under a key from DeviceTripDataProvider.cacheKey. Errors are
 * logged rather than thrown, so callers get back a cache, possibly empty.
 */
package com.oplus.oss.bussiness.devicehotel.datacollector

import com.oplus.oss.bussiness.deviceflight.work.DeviceHotelInfo
import com.oplus.oss.bussiness.deviceflight.work.DeviceTripDataProvider
import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector
import com.oplus.oss.bussiness.framework.datacollector.DataSet
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import org.json.JSONObject

/**
 * 端侧酒店数据采集器
 * 用于采集和处理端侧酒店数据
 */
class DeviceHotelDataCollector(resourceId: Int) : AbstractDataCollector(resourceId) {

    /**
     * Every read goes through collectAllHotelData, so each read queries all hotels again and
     * returns a new cache.
     */
    override fun collectOnReadData(): DataSet<ResourceRecord> {
        return collectAllHotelData()
    }

    /**
     * 采集所有酒店数据
     */
    fun collectAllHotelData(): DataSet<ResourceRecord> {
        // A fresh cache is made on each call, so nothing from an earlier collection is carried
        // over.
        val dataCache = GeneralDataCache(mResourceId, mWorkName)
        val context = ContextUtils.getContext()
        // Without a context the provider cannot be queried, so the still-empty cache is returned
        // at once.
        if (context == null) {
            DmpLog.error(TAG, "Context is null! Aborting collection")
            return dataCache
        }

        // If queryHotels fails, control lands in the catch below and the cache stays empty.
        // Failures while building single records are caught inside processHotelDataList and do not
        // end the loop.
        try {
            val hotelList = DeviceTripDataProvider.queryHotels(context)
            processHotelDataList(hotelList, dataCache)
        } catch (throwable: Throwable) {
            DmpLog.errorWithThrowable(TAG, "系统状态异常，无法查询酒店数据: ${throwable.message}", throwable)
        }

        // This line is reached after success and after a caught failure, so the request is marked
        // finished even when nothing was collected.
        mQueryRequest.setFinished(true)
        return dataCache
    }

    /**
     * 处理酒店数据列表，将其转换为 ResourceRecord 并加入缓存
     */
    private fun processHotelDataList(hotelList: List<DeviceHotelInfo>, dataCache: GeneralDataCache) {
        // Each hotel is handled on its own: if building or adding its record throws, that hotel is
        // logged and skipped and the rest still go in. For example, three hotels where the second
        // fails give a cache with two records.
        hotelList.forEach { hotel ->
            try {
                val jsonObject = buildCompleteHotelJson(hotel)
                val resourceRecord = ResourceRecord(mResourceId, jsonObject)
                // The ID put above is hotel.id
                dataCache.add(DeviceTripDataProvider.cacheKey(jsonObject, hotel.id), resourceRecord)
            } catch (throwable: Throwable) {
                DmpLog.errorWithThrowable(TAG, "JSON构建失败，酒店数据格式异常: ${throwable.message}", throwable)
            }
        }
    }

    /**
     * 按ID采集对应的酒店数据
     */
    fun collectHotelDataById(id: String): DataSet<ResourceRecord> {
        val dataCache = GeneralDataCache(mResourceId, mWorkName)
        val context = ContextUtils.getContext()
        if (context == null) {
            DmpLog.error(TAG, "Context is null! Aborting collection")
            return dataCache
        }

        try {
            // A null result is logged as a report, not an error, and leaves the cache empty. A
            // found hotel is wrapped in a one-element list so it takes the same record-building
            // path as the bulk query.
            val hotel = DeviceTripDataProvider.queryHotelById(context, id)
            if (hotel != null) {
                processHotelDataList(listOf(hotel), dataCache)
            } else {
                DmpLog.report(TAG, "未找到id为 $id 的酒店数据")
            }
        } catch (throwable: Throwable) {
            DmpLog.errorWithThrowable(TAG, "系统状态异常，无法查询酒店数据: ${throwable.message}", throwable)
        }

        mQueryRequest.setFinished(true)
        return dataCache
    }

    /**
     * 构建完整的酒店信息 JSON
     */
    private fun buildCompleteHotelJson(hotel: DeviceHotelInfo): JSONObject {
        // Common fields go in first, then the hotel-specific ones. The two sets of keys do not
        // overlap, so neither step overwrites the other.
        return JSONObject()
            .putCommon(hotel)
            .putHotel(hotel)
    }

    /**
     * 构建酒店 JSON 通用字段 (基础/系统/全局状态)
     */
    private fun JSONObject.putCommon(hotel: DeviceHotelInfo): JSONObject {
        // The hotel id is written under both identificationValue and ID, so the two keys hold the
        // same value.
        put("identificationValue", hotel.id)
        put("ID", hotel.id)
        put("nameSpace", NAME_SPACE)
        put("schematype", DEFAULT_SCHEMA_TYPE)
        put("dataSource", DEFAULT_SOURCE_CODE)
        put("documentImportance", DEFAULT_DOCUMENT_SCORE)
        // Falls back to the current time when the hotel has no timestamp. For example, a null
        // timestamp yields the collection time in milliseconds.
        put("createTimestamp", hotel.timestamp ?: System.currentTimeMillis())
        // Fields with no hotel source get fixed defaults: 0 for times and TTL, and an empty string
        // for text.
        put("updateTimestamp", EMPTY_LONG)
        put("eventTimestamp", EMPTY_LONG)
        put("memoryLocation", EMPTY_STRING)
        put("memoryPoi", EMPTY_STRING)
        put("retentionpolicy", DEFAULT_RETENTION_POLICY)
        put("documentTtl", EMPTY_LONG)
        put("name", hotel.hotelName)
        put("alternatenames", EMPTY_STRING)
        put("descriptionSource", DEFAULT_DESCRIPTION)
        put("extraInfoData", EMPTY_STRING)
        put("keywordsData", DEFAULT_KEYWORDS)
        put("categoryData", EMPTY_STRING)
        put("entityResult", EMPTY_STRING)
        put("accesscount", DEFAULT_ACCESS_COUNT)
        put("lastAccessTimestamp", EMPTY_LONG)
        return this
    }

    /**
     * 构建酒店 JSON 业务核心字段 (基础信息/核心业务/交叉关联与辅助)
     */
    private fun JSONObject.putHotel(hotel: DeviceHotelInfo): JSONObject {
        // 基础信息
        put("smsID", hotel.smsId)
        // The status number is stored in its string form, so 2 becomes "2" rather than a text
        // label.
        put("orderStatus", hotel.status.toString())
        put("isCardAppear", hotel.enable)
        // Unlike createTimestamp, this key has no fallback. In org.json, putting a null value
        // removes the key, so a hotel without a timestamp has no hotelTimestamp entry.
        put("hotelTimestamp", hotel.timestamp)
        
        // 核心业务
        put("roomType", hotel.roomType)
        // This repeats the hotelName already written as name in putCommon, so both keys carry the
        // same name.
        put("hotel_name", hotel.hotelName)
        put("checkIn_date", hotel.checkInDate)
        put("checkIn_time", hotel.checkInTime)
        put("checkIn_timestamp", hotel.checkInTimestamp)
        put("timeOf_day", hotel.timeOfDay)
        put("checkout_date", hotel.checkoutDate)
        put("checkout_time", hotel.checkoutTime)
        put("checkout_timestamp", hotel.checkoutTimestamp)
        put("reservation_date", hotel.reservationDate)
        put("reservation_time", hotel.reservationTime)
        put("reservation_timestamp", hotel.reservationTimestamp)
        
        put("lastestArrival_date", hotel.latestArrivalDate)
        put("lastestArrival_time", hotel.latestArrivalTime)
        put("lastestArrival_timestamp", hotel.latestArrivalTimestamp)
        put("hotelAddress", hotel.address)
        
        // 交叉关联与辅助
        put("order_number", hotel.orderNumber)
        put("orderPerson", hotel.person)
        put("hotelSender", hotel.sender)
        return this
    }

    /**
     * 转换订单状态为中文描述
     */
    private fun convertOrderStatusToText(orderStatus: Int): String {
        return when (orderStatus) {
            SOURCE_CODE_SUCCESS -> "购票成功"
            SOURCE_CODE_CANCEL -> "订单取消"
            SOURCE_CODE_REFUND -> "退款成功"
            SOURCE_CODE_DELETED -> "短信已删除"
            SOURCE_CODE_OTHER -> "其他"
            else -> "未知来源"
        }
    }

    companion object {
        private const val TAG = "DeviceHotelDataCollector"

        // 酒店订单状态定义
        const val SOURCE_CODE_SUCCESS: Int = 0    // 购票成功
        const val SOURCE_CODE_CANCEL: Int = 1     // 订单取消
        const val SOURCE_CODE_REFUND: Int = 2     // 退款成功
        const val SOURCE_CODE_DELETED: Int = 3    // 短信已删除
        const val SOURCE_CODE_OTHER: Int = 4      // 其他

        // 默认空值常量
        private const val EMPTY_STRING = ""
        /**
         * These defaults are written by putCommon for fields the hotel record does not supply.
         */
        private const val EMPTY_LONG = 0L
        private const val DEFAULT_SCHEMA_TYPE = "hotel"
        private const val DEFAULT_DOCUMENT_SCORE = 0.0
        private const val DEFAULT_RETENTION_POLICY = 1
        private const val DEFAULT_ACCESS_COUNT = 0

        /**
         * Every hotel record is tagged with this namespace and with the fixed SMS source label,
         * whatever the booking's origin.
         */
        private const val NAME_SPACE = "standard_data"
        private const val DEFAULT_SOURCE_CODE = "短信"
        private const val DEFAULT_DESCRIPTION = "酒店预订信息"
        private const val DEFAULT_KEYWORDS = "酒店,预订"
    }
}
