/*
 * The column to read plus a parameterised WHERE clause and its bound arguments.
 */
package com.oplus.oss.bussiness.thumbnail

data class ThumbnailQuery(
    val column: String,
    val selection: String,
    val selectionArgs: List<String>,
)
