package com.oplus.persona.business.engine.core.data.converter

import android.os.Bundle

/**
 * Converts data to and from a [Bundle]
 */
abstract class BundleConverter<IN, OUT> {
    /**
     * pack data to bundle
     */
    abstract fun packToBundle(data: OUT): Bundle

    /**
     * restore value from bundle
     */
    abstract fun restoreFromBundle(bundle: Bundle): IN

    /**
     * extract data from bundle
     */
    abstract fun extractFromBundle(bundle: Bundle): IN
}
