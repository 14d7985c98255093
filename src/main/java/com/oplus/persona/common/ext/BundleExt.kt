package com.oplus.persona.common.ext

import android.os.Bundle

fun String?.joinKey(key: String): String {
    return if(this != null) "$this.$key" else "$key"
}
/**
 * bundle transfer type are all string in this fun
 */
fun Bundle.bundleToMap(): Map<String, String> {
    val map = HashMap<String, String>()
    // Values that are missing or not Strings are skipped, not converted.
    keySet().forEach { key ->
        getString(key)?.let { map[key] = it }
    }
    return map
}
