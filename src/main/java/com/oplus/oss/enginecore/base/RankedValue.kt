package com.oplus.oss.enginecore.base

interface RankedValue {
    val rank: Int
    val size: Int
    val index: Int
    /**
     * Implementations that don't override this report -1.0 as their default.
     */
    val defaultValue: Double
        get() = -1.0

    companion object
}
