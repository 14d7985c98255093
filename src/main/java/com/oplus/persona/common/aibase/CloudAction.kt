package com.oplus.persona.common.aibase

/** A cloud call's action; subPath is appended to the method's url. */
open class CloudAction(val subPath: String? = null)
