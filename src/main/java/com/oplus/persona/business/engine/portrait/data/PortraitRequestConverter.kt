/*
 * Converts Bundles to portrait requests and packs poll IDs into Bundles, and the two directions
 * use different keys. A PortraitRequest is read from the userId, userToken and deviceId entries.
 * The outgoing Bundle holds only a String under poll_id. extractFromBundle and restoreFromBundle
 * read the same keys in the same way, so both return equal requests for the same Bundle.
 */
package com.oplus.persona.business.engine.portrait.data

import android.os.Bundle
import com.oplus.persona.business.engine.core.data.converter.BundleConverter

/**
 * 画像请求数据转换器
 * 
 * 实现PortraitRequest与Bundle之间的相互转换。
 * 处理用户身份认证信息在Bundle中的序列化和反序列化。
 */
class PortraitRequestConverter : BundleConverter<PortraitRequest, String>() {
    
    /**
     * 从Bundle中提取PortraitRequest数据
     * 
     * @param bundle 包含PortraitRequest数据的Bundle
     * @return 解析后的PortraitRequest数据
     */
    override fun extractFromBundle(bundle: Bundle): PortraitRequest {
        // A missing entry is read as an empty string, so User always gets non-null fields; for
        // example, a Bundle holding only userId gives an empty token and an empty device ID.
        val userId = bundle.getString("userId", "")
        val userToken = bundle.getString("userToken", "")
        val deviceId = bundle.getString("deviceId", "")
        
        return PortraitRequest(
            user = User(
                userId = userId,
                userToken = userToken,
                deviceId = deviceId
            )
        )
    }

    /**
     * Writes no user fields, so extractFromBundle on this Bundle would give a User made of three
     * empty strings.
     */
    override fun packToBundle(data: String): Bundle {
        return Bundle().apply {
            putString("poll_id", data)
        }
    }

    /**
     * 从Bundle中还原PortraitRequest数据
     * 
     * 负责从Bundle中解析用户身份认证信息。
     * 从Bundle中读取用户ID、认证Token和设备ID等信息。
     * 
     * 支持的数据字段：
     * - userId: 用户唯一标识符
     * - userToken: 用户认证令牌
     * - deviceId: 设备唯一标识符
     * 
     * @param bundle 包含PortraitRequest数据的Bundle对象
     * @return 还原后的PortraitRequest数据，包含解析的用户身份信息
     */
    override fun restoreFromBundle(bundle: Bundle): PortraitRequest {
        val userId = bundle.getString("userId", "")
        val userToken = bundle.getString("userToken", "")
        val deviceId = bundle.getString("deviceId", "")
        
        return PortraitRequest(
            user = User(
                userId = userId,
                userToken = userToken,
                deviceId = deviceId
            )
        )
    }
}
