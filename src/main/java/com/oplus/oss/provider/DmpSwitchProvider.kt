/*
 * Supplies the Settings switch framework with its switch controllers. Here that is only the AI
 * data collection switch.
 */
package com.oplus.oss.provider

import com.oplus.oss.common.utils.DmpLog
import com.oplus.settingstilelib.application.SwitchesProvider
import com.oplus.settingstilelib.application.g
import java.util.ArrayList

private const val TAG = "DmpSwitchProvider"
private const val CATEGORY_VALUE = "com.oplus.settings.category.ia.strengthen_service"

class DmpSwitchProvider : SwitchesProvider() {
    override fun createSwitchControllers(): List<g> {
        DmpLog.debug(TAG, "createSwitchControllers called.")
        // Each call builds a fresh list holding one controller bound to this provider's current
        // context.
        val list = ArrayList<g>()
        list.add(DMPSwitchController(context))
        return list
    }
}
