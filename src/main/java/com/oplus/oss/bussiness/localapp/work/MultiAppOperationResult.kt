/*
 * Groups the multi-app operations computed for adding, deleting and updating entries.
 */
package com.oplus.oss.bussiness.localapp.work

internal data class MultiAppOperationResult(
    val addOperations: List<MultiAppOperation>,
    val deleteOperations: List<MultiAppOperation>,
    val updateOperations: List<MultiAppOperation>
)
