package com.oplus.persona.ui.impress.trace

/**
 * Equality, hash and text output all depend only on durationMs.
 */
class ExposureInfo(val durationMs: Long) {

    /**
     * Returns true if this instance is equal to the specified [other] value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExposureInfo) return false

        if (this.durationMs != other.durationMs) return false
        return true
    }

    /**
     * Returns a hash code value for the object.
     */
    override fun hashCode(): Int {
        // Uses Long.hashCode, so equal durations always give equal hashes, as equals requires.
        return durationMs.hashCode()
    }

    /**
     * Returns a string representation of the object.
     */
    override fun toString(): String {
        return "ExposureInfo(" +
                "durationMs=$durationMs)"
    }
}
