/*
 * Describes a named skill: an enable flag, an example query, an optional maximum execution time, a
 * step delay, and a list of Step entries. The step delay is stored raw and read through a getter
 * that replaces a negative value with 500. equals, hashCode and toString all use the raw delay.
 * Each of them relies on Step's own methods for the steps list.
 */
package com.oplus.filemanager.simulateclick

import com.google.gson.annotations.SerializedName

/**
 * stepDelayTime is a plain parameter copied into rawStepDelayTime, leaving its public name for the
 * fallback getter.
 */
class Skill(
    @SerializedName("skill_name")
    val skillName: String? = null,
    @SerializedName("skill_enable")
    val skillEnable: Boolean = true,
    @SerializedName("query_example")
    val queryExample: String? = null,
    @SerializedName("max_execute_time")
    val maxExecuteTime: Long? = null,
    stepDelayTime: Long = 500,
    @SerializedName("steps")
    val steps: List<Step>? = emptyList()
) {
    // Value as configured; the getter below falls back to the default when it is negative.
    @SerializedName("step_delay_time")
    private val rawStepDelayTime: Long = stepDelayTime

    /**
     * For example, raw -1 reads as 500, while raw 0 reads as 0 and means no delay.
     */
    val stepDelayTime: Long
        get() {
            return if (rawStepDelayTime >= 0L) rawStepDelayTime else 500L
        }

    /**
     * Uses the raw delay, so skills with -1 and -2 are unequal although both read 500. steps is
     * compared by list equality, which relies on Step.equals for each element in order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Skill) return false
        if (skillName != other.skillName) return false
        if (skillEnable != other.skillEnable) return false
        if (queryExample != other.queryExample) return false
        if (maxExecuteTime != other.maxExecuteTime) return false
        if (rawStepDelayTime != other.rawStepDelayTime) return false
        if (steps != other.steps) return false
        return true
    }

    /**
     * Uses the same fields as equals, in the same order, so equal skills hash alike.
     */
    override fun hashCode(): Int {
        var result = skillName?.hashCode() ?: 0
        result = 31 * result + skillEnable.hashCode()
        result = 31 * result + (queryExample?.hashCode() ?: 0)
        result = 31 * result + (maxExecuteTime?.hashCode() ?: 0)
        result = 31 * result + rawStepDelayTime.hashCode()
        result = 31 * result + (steps?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Skill(skillName=$skillName, skillEnable=$skillEnable, queryExample=$queryExample, maxExecuteTime=$maxExecuteTime, stepDelayTime=$rawStepDelayTime, steps=$steps)"
    }

}
