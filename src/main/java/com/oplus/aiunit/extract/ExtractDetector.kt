/*
 * Detector bound to the "extract" unit name with no overrides; its TAG doubles as the log tag of
 * the extracting client.
 */
package com.oplus.aiunit.extract

import android.content.Context
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.BaseDetector
import com.oplus.aiunit.core.base.OutputSlot

class ExtractDetector(context: Context) : BaseDetector<BaseAiUnit, OutputSlot>(
    context, "extract"
) {

    companion object {
        const val TAG = "ExtractingClient"
    }

}
