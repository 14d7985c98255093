/*
 * Receives data changes only for careResources, and work-state changes always.
 */
package com.oplus.persona.ability.dataadapt.dmp

import com.oplus.persona.ability.dataadapt.dmp.data.DmpWorkEvent

abstract class DmpStateListener(val careResources: List<String>) {

    abstract fun onDataChanged(dataResource: String)

    abstract fun onWorkEventChanged(event: DmpWorkEvent)

    companion object
}
