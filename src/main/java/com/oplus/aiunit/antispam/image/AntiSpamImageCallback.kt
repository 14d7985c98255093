package com.oplus.aiunit.antispam.image

/**
 * Anti spam interface class
 *
 */
interface AntiSpamImageCallback {
    /**
     * The anti spam result success callback
     *
     * @param result
     */
    fun onSuccess(result: AntiSpamImageResult)

    /**
     * The anti spam result failed callback
     *
     * @param errCode
     * @param errMsg
     */
    fun onFailure(errCode: Int, errMsg: String?)

}
