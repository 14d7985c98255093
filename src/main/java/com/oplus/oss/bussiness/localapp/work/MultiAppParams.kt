/*
 * Bundles the inputs for multi-app handling of one package: uids, known package names and related
 * entries.
 */
package com.oplus.oss.bussiness.localapp.work

internal data class MultiAppParams(
    val uidList: List<Int>,
    val pkg: String,
    val existingPkgNames: Set<String>,
    val relatedApps: List<LocalAppInfo>
)
