package com.oplus.persona.common.ext

import com.google.gson.reflect.TypeToken

/**
 * Type token for [Any], used when converting to a JSON element by type.
 */
class JsonElementTypeToken: TypeToken<Any>()
