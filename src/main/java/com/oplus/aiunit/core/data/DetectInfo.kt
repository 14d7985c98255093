/*
 * Records whether a named detect can run, worked out either from a list of unit infos or from
 * explicit flags.
 */
package com.oplus.aiunit.core.data

class DetectInfo(val detectName: String) {
    var unitInfos: ArrayList<SimpleUnitInfo> = ArrayList<SimpleUnitInfo>()

    /**
     * The first available unit sets available, state and unsupportedBySelf; if none is available,
     * state and the flag come from the first unit. Example: [unavailable state 2, available state
     * 5] gives state 5, while an empty list keeps state 0 and both flags false.
     */
    constructor(detectName: String, list: ArrayList<SimpleUnitInfo>) : this(detectName) {
        this.unitInfos = list
        for (i in list.indices) {
            if (unitInfos.get(i).isAvailable()) {
                this.available = true
                this.unsupportedBySelf = unitInfos.get(i).isUnsupportedBySelf()
                this.state = unitInfos.get(i).getState()
                break
            }
        }
        if (!this.available && !unitInfos.isEmpty()) {
            this.state = unitInfos.get(0).getState()
            this.unsupportedBySelf = unitInfos.get(0).isUnsupportedBySelf()
        }
    }

    /**
     * runAvailable true gives state 1, false gives 0; support is stored inverted, and unitInfos
     * stays empty.
     */
    constructor(detectName: String, runAvailable: Boolean, support: Boolean) : this(detectName) {
        this.available = runAvailable
        this.state = if (runAvailable) 1 else 0
        this.unsupportedBySelf = !support
    }


    var state: Int = 0

    var available: Boolean = false

    var unsupportedBySelf: Boolean = false

    public override fun toString(): String = "DetectInfo(" + detectName + ", " + state + " -> " +
            unitInfos + ", " + available + ", " + unsupportedBySelf + ")"
}
