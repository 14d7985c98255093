package com.oplus.oss.search

import android.os.Bundle
import com.oplus.oss.server.impl.BundleHandler

class SearchBundleProcessor : BundleHandler {
    /**
     * Ignores the method and extras and always returns a new empty Bundle.
     */
    override fun call(method: String?, extras: Bundle?): Bundle {
        return Bundle()
    }

}
