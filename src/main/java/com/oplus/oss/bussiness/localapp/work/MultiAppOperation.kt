/*
 * Describes one multi-app change: a package, an optional alias and a user id.
 */
package com.oplus.oss.bussiness.localapp.work

data class MultiAppOperation(
    val packageName: String,
    val alias: String?,
    val userId: Int
)
