/*
 * Lazily builds one Gson that skips any field whose name is among the constructor's strings, in
 * every class. getGson and toJson share the same lazy holder, so createGson runs once and the
 * exclusion list is fixed for that instance.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oplus.persona.common.log.PsnLog

/**
 * 使用[Gson]工具对象时, 如果某个字段不需要解析, 则先声明一个[ExclusionStrategy]对象, 并在其中声明有哪些属性需要忽略
 */
class ExclusionGsonBuilder(private vararg val excludedFields: String) {

    private val gsonLazy = lazy { createGson() }

    private fun createGson(): Gson {
        PsnLog.instance.debugLazy(TAG) { "excludedFields is ${excludedFields.contentToString()}" }
        return GsonBuilder().setExclusionStrategies(createExclusionStrategy()).create()
    }

    /**
     * 按字段名忽略[excludedFields]中声明的字段, 不忽略任何类
     */
    fun createExclusionStrategy() = object : ExclusionStrategy {
        override fun shouldSkipClass(clazz: Class<*>): Boolean = false

        override fun shouldSkipField(f: FieldAttributes): Boolean {
            // Matching uses the bare field name only, so a listed name is dropped in every nested
            // object; an empty list excludes nothing.
            return f.name in excludedFields
        }
    }

    fun getGson() = gsonLazy.value

    fun <T> toJson(data: T): String = getGson().toJson(data)

    companion object {
        private const val TAG = "ExclusionGsonBuilder"
    }
}
