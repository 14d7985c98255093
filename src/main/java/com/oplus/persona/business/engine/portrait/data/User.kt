package com.oplus.persona.business.engine.portrait.data

/**
 * 用户信息数据类
 * 
 * 存储用户身份认证信息。
 * 
 * @property userId 用户唯一标识符。
 * @property userToken 用户认证令牌。
 * @property deviceId 设备唯一标识符。
 */
data class User(
    val userId: String,
    val userToken: String,
    val deviceId: String
)
