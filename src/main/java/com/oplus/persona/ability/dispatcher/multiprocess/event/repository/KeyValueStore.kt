/*
 * Contract for a store that saves and loads untyped values by string key.
 */
package com.oplus.persona.ability.dispatcher.multiprocess.event.repository

interface KeyValueStore {
    fun saveValue(key: String, value: Any?): Boolean
    fun loadValue(key: String): Any?
}
