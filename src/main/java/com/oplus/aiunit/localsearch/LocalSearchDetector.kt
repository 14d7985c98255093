/*
 * Detector bound to the "full_search_llm" unit name; the only change from BaseDetector is that it
 * reports a fixed API level.
 */
package com.oplus.aiunit.localsearch

import android.content.Context
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.BaseDetector
import com.oplus.aiunit.core.base.OutputSlot

class LocalSearchDetector(context: Context) : BaseDetector<BaseAiUnit, OutputSlot>(
    context, "full_search_llm"
) {
    /**
     * Returns the constant 150400 on every call, with no dependence on context or device.
     */
    override fun getApiLevel(): Int {
        return 150400
    }
}
