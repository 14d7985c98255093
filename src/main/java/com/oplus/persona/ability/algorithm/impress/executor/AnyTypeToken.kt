/*
 * Gson type token for Any, so parsed JSON comes back untyped, as maps, lists, strings, numbers or
 * booleans.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.google.gson.reflect.TypeToken

class AnyTypeToken : TypeToken<Any>()
