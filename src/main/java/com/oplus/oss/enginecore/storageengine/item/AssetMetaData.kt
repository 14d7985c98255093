/*
 * Describes an asset by ID, file name, type and optional SHA-256 string, and carries a free-form
 * attribute map. Equality, hashing and toString use only the four constructor values, so two
 * instances that differ only in attributes are equal.
 */
package com.oplus.oss.enginecore.storageengine.item

class AssetMetaData(val assetId: Int, val fileName: String?, val type: Int?, val sha256: String? = null) {

    private val attributes = mutableMapOf<String, Any?>()

    /**
     * Returns null both for a missing key and for a key stored with null.
     */
    fun getAttribute(key: String): Any? {
        return attributes[key]
    }

    fun setAttribute(key: String, attribute: Any?) {
        attributes[key] = attribute
    }

    /**
     * Folds the four fields that equals compares with a multiplier of 31, and null fields add 0.
     */
    override fun hashCode(): Int {
        var result = assetId.hashCode()
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (sha256?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetMetaData) return false

        if (assetId != other.assetId) return false
        if (fileName != other.fileName) return false
        if (type != other.type) return false
        if (sha256 != other.sha256) return false

        return true
    }

    override fun toString(): String {
        return "AssetMetaData(assetId=$assetId, fileName=$fileName, type=$type, sha256=$sha256)"
    }
}
