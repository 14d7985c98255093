/*
 * Holds one anti-spam image result in nullable fields, and @Keep keeps the class through code
 * shrinking.
 */
package com.oplus.aiunit.antispam.image

import androidx.annotation.Keep

@Keep
data class AntiSpamImageResult(
    val sceneId: String?,
    val status: Int?,
    val msg: String?,
    val label: List<Int>?,
    val sessionId: String?
)
