/*
 * A request whose ID defaults to a new random UUID string for each instance.
 */
package com.oplus.persona.ability.clean.data

import androidx.annotation.Keep
import java.util.UUID

@Keep
data class CleanImpressPortraitRequest(val requestID: String = UUID.randomUUID().toString())
