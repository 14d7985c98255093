/*
 * Collects the current multi-app package names and user ids together with the pending add and
 * update operations.
 */
package com.oplus.oss.bussiness.localapp.work

internal data class MultiAppResultSinks(
    val currentMultiAppPkgNames: Set<String>,
    val currentUserIds: Set<Int>,
    val addOperations: List<MultiAppOperation>,
    val updateOperations: List<MultiAppOperation>
)
