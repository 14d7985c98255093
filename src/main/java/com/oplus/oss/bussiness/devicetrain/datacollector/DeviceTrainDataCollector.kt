/*
 * Turns train tickets read through DeviceTripDataProvider into ResourceRecord entries in a
 * GeneralDataCache, for all tickets or for one ticket looked up by uri and tripId. Both public
 * collect methods create a fresh cache, check for a context, and run the provider query inside
 * safeExecute. They then hand the result to processTrainDataList, which builds each ticket's JSON
 * with putCommonFields followed by putTrainSpecificFields and adds it under a key from
 * DeviceTripDataProvider.cacheKey. safeExecute turns any throwable into a log line, so failures
 * leave the cache partly filled or empty instead of propagating. finishCollection marks the shared
 * query request finished on every return path of both collect methods, including the
 * missing-context path.
 */
package com.oplus.oss.bussiness.devicetrain.datacollector

import com.oplus.oss.bussiness.deviceflight.work.DeviceTrainInfo
import com.oplus.oss.bussiness.deviceflight.work.DeviceTripDataProvider
import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector
import com.oplus.oss.bussiness.framework.datacollector.DataSet
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import org.json.JSONObject

/**
 * 端侧火车票数据采集器
 * 用于采集和处理端侧火车票数据
 */
class DeviceTrainDataCollector(resourceId: Int) : AbstractDataCollector(resourceId) {

    /**
     * 重写 collectOnReadData 方法
     */
    override fun collectOnReadData(): DataSet<ResourceRecord> {
        // Every read runs the full query and produces a new cache.
        return collectAllTrainData()
    }

    /**
     * 采集所有火车票数据
     *
     * @return 火车票数据的DataSet
     */
    fun collectAllTrainData(): DataSet<ResourceRecord> {
        val dataSet = createDataCache()

        val context = ContextUtils.getContext()
        if (context == null) {
            // logContextErrorAndReturn also marks the request finished, so this early return needs
            // no further call.
            return logContextErrorAndReturn(dataSet)
        }

        // A failure in queryTrains is caught here and skips processing entirely. Failures on
        // single tickets are caught inside processTrainDataList and do not stop this block.
        safeExecute("采集所有火车票数据") {
            val trainInfos = DeviceTripDataProvider.queryTrains(context)
            processTrainDataList(trainInfos, dataSet)
        }

        // Runs whether the query succeeded or its failure was caught by safeExecute.
        finishCollection()
        return dataSet
    }

    /**
     * 按唯一标识符（ID/tripId）采集火车票数据
     *
     * @param tripId 火车票唯一标识符
     * @return 火车票数据的DataSet
     */
    fun collectTrainDataByTripId(uri: String, tripId: String): DataSet<ResourceRecord> {
        val dataSet = createDataCache()

        val context = ContextUtils.getContext()
        if (context == null) {
            return logContextErrorAndReturn(dataSet)
        }

        // Putting the tripId in the label lets a failed single lookup be traced in the log.
        safeExecute("采集火车票数据(tripId=$tripId)") {
            // Both uri and tripId are passed to the provider. A null result is logged as a report
            // and leaves the cache empty. A found ticket takes the same list path as the bulk
            // query.
            val trainInfo = DeviceTripDataProvider.queryTrainById(context, uri, tripId)
            if (trainInfo != null) {
                processTrainDataList(listOf(trainInfo), dataSet)
            } else {
                DmpLog.report(TAG, "未找到tripId为 $tripId 的火车票数据")
            }
        }

        finishCollection()
        return dataSet
    }

    /**
     * 创建数据缓存
     */
    private fun createDataCache(): GeneralDataCache {
        return GeneralDataCache(mResourceId, mWorkName)
    }

    /**
     * 记录Context错误并返回数据
     */
    private fun logContextErrorAndReturn(dataSet: GeneralDataCache): GeneralDataCache {
        // Logs at error level, then finishes the request before handing back the still-empty
        // cache.
        DmpLog.error(TAG, "Context is null! Aborting collection")
        finishCollection()
        return dataSet
    }

    /**
     * 处理火车票数据列表
     */
    private fun processTrainDataList(trainInfos: List<DeviceTrainInfo>, dataSet: GeneralDataCache) {
        // An empty list would add nothing anyway, so this check only adds a report entry to the
        // log.
        if (trainInfos.isEmpty()) {
            DmpLog.report(TAG, "火车票数据列表为空，跳过处理")
            return
        }

        trainInfos.forEach { trainInfo ->
            safeExecute("构建火车票JSON(tripId=${trainInfo.tripId})") {
                val jsonObject = buildCompleteTrainJson(trainInfo)
                val resourceRecord = ResourceRecord(mResourceId, jsonObject)
                // ID holds tripId
                dataSet.add(DeviceTripDataProvider.cacheKey(jsonObject, trainInfo.tripId), resourceRecord)
            }
        }
    }

    /**
     * 构建完整的火车票信息 JSON
     */
    private fun buildCompleteTrainJson(trainInfo: DeviceTrainInfo): JSONObject {
        val jsonObject = JSONObject()

        // 填充公共字段
        putCommonFields(jsonObject, trainInfo)

        // 填充火车特有字段
        putTrainSpecificFields(jsonObject, trainInfo)

        return jsonObject
    }

    /**
     * 填充公共字段
     */
    private fun putCommonFields(jsonObject: JSONObject, trainInfo: DeviceTrainInfo) {
        jsonObject.put("identificationValue", trainInfo.tripId)
        jsonObject.put("ID", trainInfo.tripId)
        jsonObject.put("nameSpace", NAME_SPACE)
        jsonObject.put("schematype", DEFAULT_SCHEMA_TYPE)
        // The numeric source code becomes a label here: 3 gives "12306", and an unmapped code such
        // as 9 gives "未知来源". The raw number is kept separately as trainSourceCode.
        jsonObject.put("dataSource", convertSourceCodeToText(trainInfo.sourceCode))
        jsonObject.put("documentImportance", DEFAULT_DOCUMENT_SCORE)
        // Uses the order time, or the current time when the ticket has none.
        jsonObject.put("createTimestamp", trainInfo.orderTimestamp ?: System.currentTimeMillis())
        jsonObject.put("updateTimestamp", EMPTY_LONG)
        // Uses the actual departure time, or 0 when that time is null.
        jsonObject.put("eventTimestamp", trainInfo.realDepartureTimestamp ?: EMPTY_LONG)
        jsonObject.put("memoryLocation", EMPTY_STRING)
        jsonObject.put("memoryPoi", EMPTY_STRING)
        jsonObject.put("retentionpolicy", DEFAULT_RETENTION_POLICY)
        jsonObject.put("documentTtl", EMPTY_LONG)
        // Unlike hotel records, trains leave name, description and keywords as empty strings.
        jsonObject.put("name", EMPTY_STRING)
        jsonObject.put("alternatenames", EMPTY_STRING)
        jsonObject.put("descriptionSource", EMPTY_STRING)
        jsonObject.put("extraInfoData", EMPTY_STRING)
        jsonObject.put("keywordsData", EMPTY_STRING)
        jsonObject.put("categoryData", EMPTY_STRING)
        jsonObject.put("entityResult", EMPTY_STRING)
        jsonObject.put("accesscount", DEFAULT_ACCESS_COUNT)
        jsonObject.put("lastAccessTimestamp", EMPTY_LONG)
    }

    /**
     * 填充火车特有字段
     */
    private fun putTrainSpecificFields(jsonObject: JSONObject, trainInfo: DeviceTrainInfo) {
        // Values are copied as they are. In org.json a null value removes the key rather than
        // storing it, so a nullable field that is null leaves its key absent.
        jsonObject.put("trainSourceCode", trainInfo.sourceCode)
        jsonObject.put("trainNumberData", trainInfo.trainNumber)
        jsonObject.put("trainDateSource", trainInfo.trainDate)
        jsonObject.put("scheduleStatusData", trainInfo.scheduleStatus)
        jsonObject.put("trainStatusData", trainInfo.trainStatus)
        // Same source as createTimestamp, but without the current-time fallback, so a ticket with
        // no order time has no orderTime entry.
        jsonObject.put("orderTime", trainInfo.orderTimestamp)
        jsonObject.put("planDepartureTimestampData", trainInfo.planDepartureTimestamp)
        jsonObject.put("planArrivalTimestampData", trainInfo.planArrivalTimestamp)
        jsonObject.put("realDepartureTimestampData", trainInfo.realDepartureTimestamp)
        jsonObject.put("realArrivalTimestampData", trainInfo.realArrivalTimestamp)
        jsonObject.put("startCheckTimestampData", trainInfo.startCheckTimestamp)
        // This key and orderTime lack the Data suffix that most keys here carry, so readers must
        // match the names exactly.
        jsonObject.put("stopCheckTime", trainInfo.stopCheckTimestamp)
        jsonObject.put("departureCountryData", trainInfo.departureCountry)
        jsonObject.put("departureCountryCodeData", trainInfo.departureCountryCode)
        jsonObject.put("departureProvinceData", trainInfo.departureProvince)
        jsonObject.put("departureCityData", trainInfo.departureCity)
        jsonObject.put("departureStationNameData", trainInfo.departureStationName)
        jsonObject.put("departureStationCodeData", trainInfo.departureStationCode)
        jsonObject.put("departureStationLongitudeData", trainInfo.departureStationLongitude)
        jsonObject.put("departureStationLatitudeData", trainInfo.departureStationLatitude)
        jsonObject.put("arrivalCountryData", trainInfo.arrivalCountry)
        jsonObject.put("arrivalCountryCodeData", trainInfo.arrivalCountryCode)
        jsonObject.put("arrivalProvinceData", trainInfo.arrivalProvince)
        jsonObject.put("arrivalCityData", trainInfo.arrivalCity)
        jsonObject.put("arrivalStationNameData", trainInfo.arrivalStationName)
        jsonObject.put("arrivalStationCodeData", trainInfo.arrivalStationCode)
        jsonObject.put("arrivalStationLongitudeData", trainInfo.arrivalStationLongitude)
        jsonObject.put("arrivalStationLatitudeData", trainInfo.arrivalStationLatitude)
        jsonObject.put("checkPointData", trainInfo.checkPoint)
        jsonObject.put("seatNumberData", trainInfo.seatNumber)
        jsonObject.put("hoursData", trainInfo.hours)
        jsonObject.put("milesData", trainInfo.miles)
    }

    /**
     * 完成数据采集
     */
    private fun finishCollection() {
        // Sets the finished flag on the inherited mQueryRequest; the cache returned to the caller
        // is not touched.
        mQueryRequest.setFinished(true)
    }

    /**
     * 安全执行操作，捕获异常并记录日志
     */
    private inline fun safeExecute(operation: String, block: () -> Unit) {
        // Catches Throwable, so Errors as well as exceptions are logged and swallowed. Nothing is
        // rethrown, and the caller continues with its next statement. Because the function is
        // inline, no lambda object is created per call.
        try {
            block()
        } catch (throwable: Throwable) {
            DmpLog.errorWithThrowable(TAG, "$operation 异常: ${throwable.message}", throwable)
        }
    }

    /**
     * 转换来源代码为中文描述
     *
     * @param sourceCode 来源代码
     * @return 来源中文描述
     */
    private fun convertSourceCodeToText(sourceCode: Int): String {
        // Any code outside 0 to 3, including negative codes, maps to 未知来源.
        return when (sourceCode) {
            SOURCE_CODE_SMS -> "短信"
            SOURCE_CODE_MANUAL -> "手动添加"
            SOURCE_CODE_RAILWAY_GIXUN -> "国铁吉讯"
            SOURCE_CODE_12306 -> "12306"
            else -> "未知来源"
        }
    }

    companion object {
        private const val TAG = "DeviceTrainDataCollector"

        // 火车数据来源代码
        private const val SOURCE_CODE_SMS: Int = 0         // 短信
        private const val SOURCE_CODE_MANUAL: Int = 1      // 手动添加
        private const val SOURCE_CODE_RAILWAY_GIXUN: Int = 2 // 国铁吉讯
        private const val SOURCE_CODE_12306: Int = 3       // 12306

        // 默认空值常量
        private const val EMPTY_STRING = ""
        private const val EMPTY_LONG = 0L
        /**
         * Written as schematype on every train record, which sets train records apart from hotel
         * records marked "hotel".
         */
        private const val DEFAULT_SCHEMA_TYPE = "train"
        private const val DEFAULT_DOCUMENT_SCORE = 0.0
        private const val DEFAULT_RETENTION_POLICY = 1
        private const val DEFAULT_ACCESS_COUNT = 0
        private const val NAME_SPACE = "standard_data"
    }
}
