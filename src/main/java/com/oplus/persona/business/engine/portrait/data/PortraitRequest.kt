package com.oplus.persona.business.engine.portrait.data

/**
 * 画像请求数据类
 * 
 * 存储画像请求的用户信息。
 * 
 * @property user 用户信息。包含用户ID、Token和设备ID等认证信息。
 */
data class PortraitRequest(
    val user: User
)
