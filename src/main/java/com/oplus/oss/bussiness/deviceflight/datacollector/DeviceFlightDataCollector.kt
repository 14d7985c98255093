/*
 * Turns flight trips read from DeviceTripDataProvider into JSON records and adds them to a
 * GeneralDataCache. Both entry points, all flights or a single trip id, follow the same path: get
 * the app context, query the provider, build one JSONObject per flight from common document fields
 * plus flight fields, then mark mQueryRequest finished. A null context returns an empty cache
 * without marking the request finished. A provider IllegalStateException is logged, and the
 * request is still marked finished with whatever is in the cache.
 */
package com.oplus.oss.bussiness.deviceflight.datacollector

import com.oplus.oss.bussiness.deviceflight.work.DeviceFlightInfo
import com.oplus.oss.bussiness.deviceflight.work.DeviceTripDataProvider
import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector
import com.oplus.oss.bussiness.framework.datacollector.DataSet
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import org.json.JSONException
import org.json.JSONObject

/**
 * 航班数据采集器
 *
 * 负责采集航班信息，并转换为通用ResourceRecord格式。
 */
class DeviceFlightDataCollector(resourceId: Int) : AbstractDataCollector(resourceId) {
    /**
     * Maps the numeric source code to the Chinese label stored in dataSource. For example, code 1
     * gives the manual-entry label, and any code other than 0, 1 or 2 gives the unknown-source
     * label.
     */
    private fun convertSourceCodeToText(sourceCode: Int): String {
        return when (sourceCode) {
            SOURCE_CODE_SMS -> "短信"
            SOURCE_CODE_MANUAL -> "手动添加"
            SOURCE_CODE_HLZH -> "航旅纵横"
            else -> "未知来源"
        }
    }
    /**
     * Collection at read time always takes the full flight list, never a single trip.
     */
    override fun collectOnReadData(): DataSet<ResourceRecord> {
        return collectAllFlightData()
    }

    /**
     * 采集所有的航班数据
     */
    fun collectAllFlightData(): DataSet<ResourceRecord> {
        val dataCache = GeneralDataCache(mResourceId, mWorkName)
        val context = ContextUtils.getContext()
        if (context == null) {
            DmpLog.error(TAG, "Context is null! Aborting collection")
            return dataCache
        } else {
            try {
                val flightList: List<DeviceFlightInfo> = DeviceTripDataProvider.queryFlights(context)
                processFlightDataList(flightList, dataCache)
            } catch (e: IllegalStateException) {
                DmpLog.errorWithThrowable(TAG, "系统状态异常，无法查询航班数据: ${e.message}", e)
            }
        }
        // Reached after success or after a caught IllegalStateException. Any other exception
        // propagates and skips this step.
        mQueryRequest.setFinished(true)
        return dataCache
    }

    /**
     * 根据tripId采集特定航班数据
     */
    fun collectFlightDataByTripId(tripId: String): DataSet<ResourceRecord> {
        val dataCache = GeneralDataCache(mResourceId, mWorkName)
        val context = ContextUtils.getContext()

        if (context == null) {
            DmpLog.error(TAG, "Context is null! Aborting collection")
            return dataCache
        }
        try {
            val flightInfo: DeviceFlightInfo? = DeviceTripDataProvider.queryFlightById(context, tripId)
            if (flightInfo != null) {
                // The single flight goes through the list path, so its record is built exactly
                // like one from full collection.
                processFlightDataList(listOf<DeviceFlightInfo>(flightInfo), dataCache)
            } else {
                // A missing trip is only logged; the empty cache is still returned and the request
                // is still marked finished.
                DmpLog.report(TAG, "未找到tripId为 $tripId 的航班数据")
            }
        } catch (e: IllegalStateException) {
            DmpLog.errorWithThrowable(TAG, "系统状态异常，无法查询航班数据: ${e.message}", e)
        }

        mQueryRequest.setFinished(true)
        return dataCache
    }

    /**
     * 将航班数据转化并加入缓存
     */
    private fun processFlightDataList(flightList: List<DeviceFlightInfo>, dataCache: GeneralDataCache) {
        for (flightInfo in flightList) {
            // The try wraps each flight separately, so a JSONException drops only that flight and
            // the loop goes on with the rest.
            try {
                // 构建完整的航班数据JSON
                val resultJson = buildCompleteFlightJson(flightInfo)
                val record = ResourceRecord(mResourceId, resultJson)
                // ID holds tripId
                dataCache.add(DeviceTripDataProvider.cacheKey(resultJson, flightInfo.tripId), record)
            } catch (e: JSONException) {
                // JSON转换错误说明数据结构有问题
                DmpLog.errorWithThrowable(TAG, "JSON构建失败，航班数据格式异常: ${e.message}", e)
            }
        }
    }

    /**
     * 构建包含所有字段的航班数据JSON
     */
    private fun buildCompleteFlightJson(flightInfo: DeviceFlightInfo): JSONObject {
        val builder = JSONObject()
        // None of the keys written by putCommon and putFlight overlap, so their order changes
        // nothing; if a key were shared, the later put would win.
        putCommon(builder, flightInfo)
        putFlight(builder, flightInfo)
        return builder
    }

    /**
     * Fills the generic document fields that every record carries. Only the id fields, dataSource
     * and the two timestamps vary per flight; the rest are fixed defaults. identificationValue and
     * ID both hold the tripId. When orderTimestamp is null, createTimestamp falls back to
     * System.currentTimeMillis() at collection time. eventTimestamp is the real departure time.
     */
    private fun putCommon(jsonObject: JSONObject, flightInfo: DeviceFlightInfo): JSONObject {
        return jsonObject
            .put("identificationValue", flightInfo.tripId)
            .put("ID", flightInfo.tripId)
            .put("nameSpace", NAME_SPACE)
            .put("schematype", DEFAULT_SCHEMA_TYPE)
            .put("dataSource", convertSourceCodeToText(flightInfo.sourceCode))
            .put("documentImportance", DEFAULT_DOCUMENT_SCORE)
            .put("createTimestamp", flightInfo.orderTimestamp ?: System.currentTimeMillis())
            .put("updateTimestamp", EMPTY_LONG)
            .put("eventTimestamp", flightInfo.realDepartureTimestamp)
            .put("memoryLocation", EMPTY_STRING)
            .put("memoryPoi", EMPTY_STRING)
            .put("retentionpolicy", DEFAULT_RETENTION_POLICY)
            .put("documentTtl", EMPTY_LONG)
            .put("name", EMPTY_STRING)
            .put("alternatenames", EMPTY_STRING)
            .put("descriptionSource", EMPTY_STRING)
            .put("extraInfoData", EMPTY_STRING)
            .put("keywordsData", EMPTY_STRING)
            .put("categoryData", EMPTY_STRING)
            .put("entityResult", EMPTY_STRING)
            .put("accesscount", DEFAULT_ACCESS_COUNT)
            .put("lastAccessTimestamp", EMPTY_LONG)
    }

    private fun putFlight(jsonObject: JSONObject, flightInfo: DeviceFlightInfo): JSONObject {
        // Copies the flight fields one to one under schema key names. org.json's put removes the
        // key when the value is null, so a null field is simply absent from the record, and
        // consumers must handle missing keys.
        return jsonObject
            // 来源信息
            .put("flightSourceCode", flightInfo.sourceCode)
            // 航班基本信息模块
            .put("flightNumberData", flightInfo.flightNumber)
            .put("airlineNameData", flightInfo.airlineName)
            .put("flightDateSource", flightInfo.flightDate)
            .put("flightStatusData", flightInfo.flightStatus)
            .put("scheduleStatusData", flightInfo.scheduleStatus)
            .put("orderTime", flightInfo.orderTimestamp)
            .put("planDepartureTime", flightInfo.planDepartureTimestamp)
            .put("realDepartureTime", flightInfo.realDepartureTimestamp)
            // 出发地信息模块
            .put("departureTimeZoneData", flightInfo.departureTimeZone)
            .put("departureCountryData", flightInfo.departureCountry)
            .put("departureCountryCodeData", flightInfo.departureCountryCode)
            .put("departureProvinceData", flightInfo.departureProvince)
            .put("departureCityData", flightInfo.departureCity)
            .put("departureAirportValue", flightInfo.departureAirportName)
            .put("departureAirportCodeData", flightInfo.departureAirportCode)
            .put("departureAirportTerminalData", flightInfo.departureAirportTerminal)
            .put("departureLongitude", flightInfo.departureAirportLongitude)
            .put("departureLatitude", flightInfo.departureAirportLatitude)
            // 目的地信息模块
            .put("planArrivalTime", flightInfo.planArrivalTimestamp)
            .put("realArrivalTime", flightInfo.realArrivalTimestamp)
            .put("arrivalTimeZoneData", flightInfo.arrivalTimeZone)
            .put("arrivalCountryData", flightInfo.arrivalCountry)
            .put("arrivalCountryCodeData", flightInfo.arrivalCountryCode)
            .put("arrivalProvinceData", flightInfo.arrivalProvince)
            .put("arrivalCityData", flightInfo.arrivalCity)
            .put("arrivalAirportValue", flightInfo.arrivalAirportName)
            .put("arrivalAirportCodeData", flightInfo.arrivalAirportCode)
            .put("arrivalAirportTerminalData", flightInfo.arrivalAirportTerminal)
            .put("arrivalLongitude", flightInfo.arrivalAirportLongitude)
            .put("arrivalLatitude", flightInfo.arrivalAirportLatitude)
            // 乘机人信息模块
            .put("checkInCounterData", flightInfo.checkInCounter)
            .put("boardingGateData", flightInfo.boardingGate)
            .put("carouselData", flightInfo.carousel)
            .put("supportCheckInData", flightInfo.supportCheckIn)
            .put("supportBoardingPassData", flightInfo.supportBoardingPass)
            .put("checkInStatusData", flightInfo.checkInStatus)
            .put("boardingStatusData", flightInfo.boardingStatus)
            .put("userCheckInData", flightInfo.userCheckInStatus)
            .put("userBoardingData", flightInfo.userBoardingStatus)
            .put("seatNumberData", flightInfo.seatNumber)
            .put("securityCheckData", flightInfo.securityCheck)
            .put("isBagData", flightInfo.isBag)
    }

    companion object {
        private const val TAG = "DeviceFlightDataCollector"

        // 默认值常量
        private const val DEFAULT_DOCUMENT_SCORE = 0.0
        private const val DEFAULT_RETENTION_POLICY = 1
        private const val DEFAULT_ACCESS_COUNT = 0
        /**
         * These stand for "no value" in fields that every record always carries, unlike putFlight,
         * where a null value drops the key.
         */
        private const val EMPTY_LONG: Long = 0
        private const val EMPTY_STRING = ""
        private const val DEFAULT_SCHEMA_TYPE = "flight"

        /**
         * Codes 0, 1 and 2 are the only ones convertSourceCodeToText matches; any other code is
         * labelled as unknown unless a branch is added for it.
         */
        private const val SOURCE_CODE_SMS = 0
        private const val SOURCE_CODE_MANUAL = 1  //手动添加
        private const val SOURCE_CODE_HLZH = 2    //航旅纵横
        private const val NAME_SPACE = "standard_data"
    }
}
