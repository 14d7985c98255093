package com.oplus.oss.enginecore.searchengine.explainvalue

/**
 * Links a field's internal column to a column in an external resource's data.
 */
data class ExternalCursorMapping(
        val columnName: String, // original field name
        val internalColumn: String, // internal column name used for assembling
        val externalResource: String,  // external resource tag
        val externalColumn: String, // external column name
        val fillInColumn: String,
)
