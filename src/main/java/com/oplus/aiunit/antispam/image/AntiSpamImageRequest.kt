/*
 * Builds anti-spam image inference requests: the companion holds the parameter keys and a
 * block-based entry point, and each setter on the nested Builder passes one key with its string to
 * paramPackage before build creates the request from its class.
 */
package com.oplus.aiunit.antispam.image

import com.oplus.aisubsystem.core.client.AiRequest

/**
 * oplus anti spam image inference request
 */
class AntiSpamImageRequest : AiRequest() {

    /**
     * Each key here is used by exactly one Builder setter below.
     */
    companion object {

        /**
         * identify callback method
         */
        const val PARAM_ANTISPAM_IMAGE_METHOD = "custom::antispam_image_method"

        /**
         * the sdk type
         */
        const val PARAM_ANTISPAM_IMAGE_SDK_TYPE = "custom::antispam_image_sdk_type"

        /**
         * the sdk version num
         */
        const val PARAM_ANTISPAM_IMAGE_SDK_VERSION_NO = "custom::antispam_image_sdk_version_no"

        /**
         * scene id
         */
        const val PARAM_ANTISPAM_IMAGE_SCENE_ID = "custom::antispam_image_scene_id"

        /**
         * session id
         */
        const val PARAM_ANTISPAM_IMAGE_SESSION_ID = "custom::antispam_image_session_id"

        /**
         * build instance use kts
         */
        @JvmStatic
        fun build(block: Builder.() -> Unit): AntiSpamImageRequest {
            // apply runs the block with the new Builder as receiver, so every setter called inside
            // it runs before build. For example, build { setSceneId("s1") } calls setSceneId and
            // then build.
            return Builder().apply(block).build()
        }
    }

    class Builder : AiRequest.b() {
        fun build(): AntiSpamImageRequest {
            // The class token tells buildRequest which type to create, matching this method's
            // return type.
            return buildRequest(AntiSpamImageRequest::class.java)
        }

        /**
         * for extension parameter
         */
        fun setMethod(method: String) = apply {
            paramPackage.m(PARAM_ANTISPAM_IMAGE_METHOD, method)
        }

        fun setSDKType(type: String) = apply {
            paramPackage.m(PARAM_ANTISPAM_IMAGE_SDK_TYPE, type)
        }

        fun setSDKVersionNo(version: String) = apply {
            paramPackage.m(PARAM_ANTISPAM_IMAGE_SDK_VERSION_NO, version)
        }

        fun setSceneId(sceneId: String) = apply {
            paramPackage.m(PARAM_ANTISPAM_IMAGE_SCENE_ID, sceneId)
        }

        fun setSessionId(sessionId: String) = apply {
            paramPackage.m(PARAM_ANTISPAM_IMAGE_SESSION_ID, sessionId)
        }
    }
}
