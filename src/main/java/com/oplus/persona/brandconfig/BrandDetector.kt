/*
 * Maps a device brand string, by default Build.BRAND, to a Brand value by case-insensitive match,
 * and offers per-brand checks, one of which caches its answer.
 */
package com.oplus.persona.brandconfig

import android.os.Build

object BrandDetector {
    @JvmStatic
    fun parseBrand(brand: String = Build.BRAND): Brand? {
        return when {
            brand.equals("OPPO", true) -> Brand.OPPO
            brand.equals("ONEPLUS", true) -> Brand.ONEPLUS
            brand.equals("REALME", true) -> Brand.REALME
            else -> null
        }
    }

    internal fun isOppo() = parseBrand() == Brand.OPPO
    internal fun isOnePlus() = parseBrand() == Brand.ONEPLUS
    internal fun isRealme() = parseBrand() == Brand.REALME

    private val oppoFlag: Lazy<Boolean> = lazy { isOppo() }

    private val onePlusFlag: Lazy<Boolean> = lazy { isOnePlus() }

    private val realmeFlag: Lazy<Boolean> = lazy { isRealme() }

    /**
     * Calls parseBrand once, on the first call, and returns that stored result afterwards.
     */
    fun isRealmeCached(): Boolean {
        return realmeFlag.value
    }
}
