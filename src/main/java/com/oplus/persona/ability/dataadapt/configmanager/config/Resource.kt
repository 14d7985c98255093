/*
 * Describes a data source by name and fields. packageName defaults to the entry in
 * ResourceDefaults.packageNames for that name, or null when there is none.
 */
package com.oplus.persona.ability.dataadapt.configmanager.config

import androidx.annotation.Keep

@Keep
data class Resource(
    val name: String,
    val fields: Array<String>,
    var packageName: String? = ResourceDefaults.packageNames[name],
    val versionLimit: Int? = null
)
