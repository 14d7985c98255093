/*
 * Holds one hotel booking record with a status, optional SMS id and sender, and check-in,
 * checkout, reservation and latest-arrival moments, each split into date, time and timestamp
 * fields. As a data class, equality and copy cover every field.
 */
package com.oplus.oss.bussiness.deviceflight.work

import androidx.annotation.Keep

/**
 * Keeps the class and its members from being removed or renamed by code shrinking, so field names
 * stay as written at runtime.
 */
@Keep
data class DeviceHotelInfo(
    val id: String,

    //短信id
    val smsId: Int?,

    val status: Int,

    val enable: String?,

    val timestamp: Long?,

    //房型
    val roomType: String?,

    //预约酒店
    val hotelName: String?,

    //入住日期
    val checkInDate: String?,

    //入住时间
    val checkInTime: String?,

    //开始入住时间，时间戳
    val checkInTimestamp: Long?,

    val timeOfDay: Int?,

    val checkoutDate: String?,

    val checkoutTime: String?,

    val checkoutTimestamp: Long?,

    //订单预约日期
    val reservationDate: String?,

    //订单预约时间
    val reservationTime: String?,

    val reservationTimestamp: String?,

    //最晚到达日期
    val latestArrivalDate: String?,

    //最晚到达时间
    val latestArrivalTime: String?,

    val latestArrivalTimestamp: String?,

    //酒店地址
    val address: String?,

    //酒店订单号
    val orderNumber: String?,

    //入住人
    val person: String?,

    val sender: String?,
)
