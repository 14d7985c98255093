/*
 * Describes a searchable chunk field that Gson parses from JSON, and reports its tokenizers and
 * whether it is indexed or doc-level. getTokenizers fills an absent or empty tokenizer list from
 * textParser and stores the result. needIndex treats a missing index flag as true.
 */
package com.oplus.oss.config.index

import com.google.gson.annotations.SerializedName
import com.oplus.oss.config.InnerTypeConfig
import kotlin.jvm.JvmField

data class ChunkSearchOnFieldConfig(
    @SerializedName("field") @JvmField val fieldName: String,
    @SerializedName("type") val type: String,
    @SerializedName("textParser") val textParser: String?,
    @SerializedName("tokenizers") @JvmField var tokenizers: MutableList<String>?,
    @SerializedName("source") @JvmField val source: String,
    @SerializedName("docLevel") val docLevel: Boolean = false
) : IFieldConfig {

    /**
     * Position of this field, -1 until assigned; equals and hashCode ignore it.
     */
    var fieldIndex: Int = -1

    /**
     * Null means the JSON omitted index.
     */
    @SerializedName("index")
    private var index: Boolean? = null
        set(value) {
            if (value != null) {
                index = value
            }
            field = value
        }

    override fun getConfigType(): Int {
        return 6
    }

    override fun getField(): Int {
        return fieldIndex
    }

    override fun getFieldName(): String {
        return fieldName
    }

    override fun getFieldType(): Int {
        return InnerTypeConfig.getTypeId(type)
    }

    override fun isNullable(): Boolean {
        return true
    }

    override fun getSource(): String {
        return source
    }

    /**
     * This writes to tokenizers, which equals and hashCode read, so the config's hash can change
     * after the first call.
     */
    fun getTokenizers(): MutableList<String>? {
        // Example: with tokenizers null and textParser "p", the result is ["p"] and is stored, so
        // later calls return it without adding again. If textParser is also null, the result is an
        // empty list.
        if (!tokenizers.isNullOrEmpty()) return tokenizers
        if (tokenizers == null) {
            tokenizers = ArrayList<String>()
        }
        textParser?.let { tokenizers?.add(it) }
        return tokenizers
    }

    fun isDocLevel(): Boolean {
        return docLevel
    }

    fun needIndex() = index ?: true

    /**
     * Ignores index and fieldIndex.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChunkSearchOnFieldConfig) return false
        if (this.fieldName != other.fieldName) return false
        if (this.type != other.type) return false
        if (this.textParser != other.textParser) return false
        if (this.tokenizers != other.tokenizers) return false
        if (this.source != other.source) return false
        return this.docLevel == other.docLevel
    }

    override fun hashCode(): Int {
        return (((((fieldName.hashCode() * 31 + type.hashCode()) * 31 + (textParser?.hashCode()
            ?: 0)) * 31 + (tokenizers?.hashCode() ?: 0)) * 31 + source.hashCode()) * 31 + docLevel.hashCode())
    }

    /**
     * Leaves out tokenizers and index.
     */
    override fun toString(): String {
        return "ChunkSearchOnFieldConfig(mField='$fieldName', mType='$type', mSource='$source', mTextParser='$textParser', mDocLevel=$docLevel)"
    }
}
