package com.oplus.oss.bussiness.deviceflight.work

import androidx.annotation.Keep

/**
 * 设备端航班详情模型
 * 数据均为原始值或基础类型
 */
@Keep
data class DeviceFlightInfo(
    val tripId: String,
    val sourceCode: Int,
    val scheduleStatus: Int,
    val orderTimestamp: Long?,
    val flightNumber: String,
    val flightDate: String,
    val airlineName: String?,
    val flightStatus: String,
    val planDepartureTimestamp: Long,
    val realDepartureTimestamp: Long,
    val departureTimeZone: String?,
    val departureCountry: String?,
    val departureCountryCode: String?,
    val departureProvince: String?,
    val departureCity: String?,
    val departureAirportName: String,
    val departureAirportCode: String?,
    val departureAirportTerminal: String?,
    val departureAirportLongitude: Double?,
    val departureAirportLatitude: Double?,
    val planArrivalTimestamp: Long,
    val realArrivalTimestamp: Long,
    val arrivalTimeZone: String?,
    val arrivalCountry: String?,
    val arrivalCountryCode: String?,
    val arrivalProvince: String?,
    val arrivalCity: String?,
    val arrivalAirportName: String,
    val arrivalAirportCode: String?,
    val arrivalAirportTerminal: String?,
    val arrivalAirportLongitude: Double?,
    val arrivalAirportLatitude: Double?,
    // 登机牌信息
    val checkInCounter: String?,
    val boardingGate: String?,
    val carousel: String?,
    val supportCheckIn: String?,
    val supportBoardingPass: String?,
    val checkInStatus: String?,
    val boardingStatus: String?,
    val userCheckInStatus: String?,
    val userBoardingStatus: String?,
    val seatNumber: String?,
    val securityCheck: String?,
    val isBag: String?
)
