package com.oplus.oss.bussiness.deviceflight.work

import androidx.annotation.Keep

@Keep
data class DeviceTrainInfo(
    // 铁路行程唯一标识
    val tripId: String,
    // 来源编码
    val sourceCode: Int,
    // 车次
    val trainNumber: String,
    // 车次日期
    val trainDate: String,
    // 计划出发时间
    val planDepartureTimestamp: Long,
    // 计划到达时间
    val planArrivalTimestamp: Long,
    // 时刻状态
    val scheduleStatus: Int,
    // 实际出发时间
    val realDepartureTimestamp: Long?,
    // 实际到达时间
    val realArrivalTimestamp: Long?,
    // 出发国家名称
    val departureCountry: String?,
    // 出发国家编码
    val departureCountryCode: String?,
    // 出发省份名称
    val departureProvince: String?,
    // 出发城市名称
    val departureCity: String?,
    // 出发站名称
    val departureStationName: String,
    // 出发站编码
    val departureStationCode: String?,
    // 出发站点经度
    val departureStationLongitude: Double?,
    // 出发站点纬度
    val departureStationLatitude: Double?,
    // 到达国家名称
    val arrivalCountry: String?,
    // 到达国家编码
    val arrivalCountryCode: String?,
    // 到达省份名称
    val arrivalProvince: String?,
    // 到达城市名称
    val arrivalCity: String?,
    // 到达站名称
    val arrivalStationName: String,
    // 到达站编码
    val arrivalStationCode: String?,
    // 到达站点经度
    val arrivalStationLongitude: Double?,
    // 到达站点纬度
    val arrivalStationLatitude: Double?,
    // 车次状态
    val trainStatus: Int,
    val checkPoint: String?,
    val seatNumber: String?,
    // 开始检查时间
    val startCheckTimestamp: Long?,
    // 结束检查时间
    val stopCheckTimestamp: Long?,
    // 订票/出票时间
    val orderTimestamp: Long?,
    // 时长（小时）
    val hours: Double?,
    // 里程
    val miles: Double?,
)
