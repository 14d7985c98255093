/*
 * Describes one query: namespace and schema-type lists, per-field string and numeric constraints,
 * and optional metadata columns. Builder collects constraints keyed by field name, and build
 * copies its maps and column list into a new instance. The nullable constructor maps surface as
 * non-null stringConstraints and numericConstraints, which are empty when the map passed in is
 * null.
 */
package com.oplus.oss.provider.data

import androidx.annotation.Keep

@Keep
data class QueryCondition(
    val namespaces: List<String>?,
    val schemaTypes: List<String>?,
    val mStringConstraints: Map<String, List<String>>? = null,
    val mNumericConstraints: Map<String, NumericConstraint>? = null,
    val metadataColumns: List<String>? = null,
) {
    /**
     * Copied, so later edits to the map passed in do not show here.
     */
    val stringConstraints: Map<String, List<String>> = mStringConstraints?.toMutableMap() ?: mutableMapOf()
    val numericConstraints: Map<String, NumericConstraint> = mNumericConstraints?.toMutableMap() ?: mutableMapOf()

    class Builder (private val namespaces: List<String>?, private val schemaTypes: List<String>?) {
        private val stringConstraints: MutableMap<String, List<String>> = mutableMapOf()
        private val numericConstraints: MutableMap<String, NumericConstraint> = mutableMapOf()
        private var metadataColumns: List<String>? = null

        fun addProperty(fieldName: String, target: List<String>): Builder {
            // Reusing a field name replaces its earlier list rather than merging.
            stringConstraints[fieldName] = target
            return this
        }

        fun addProperty(fieldName: String, target: NumericConstraint): Builder {
            numericConstraints[fieldName] = target
            return this
        }

        fun build(): QueryCondition {
            return QueryCondition(this.namespaces,
                this.schemaTypes,
                this.stringConstraints.toMutableMap(),
                this.numericConstraints.toMutableMap(),
                this.metadataColumns?.toList())
        }

        fun setMetadataColumns(columns: List<String>?): Builder {
            this.metadataColumns = columns
            return this
        }
    }
}
