/*
 * Specializes ConcurrentCache with String as its type argument and adds no members.
 */
package com.oplus.persona.common.aibase

open class StringCache : ConcurrentCache<String>()
