package com.oplus.persona.business.engine.portrait.data.model

/**
 * 用户信息
 * @param userId 用户id
 * @param deviceId 设备id
 * @param accountId 小虚拟id
 */
data class User(val userId: String, val deviceId: String, val accountId: String)
