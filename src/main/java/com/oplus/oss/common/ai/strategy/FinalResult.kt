/*
 * Scene plus documents; resourceTypes sits outside the constructor, so equals and copy ignore it.
 */
package com.oplus.oss.common.ai.strategy

data class FinalResult(
    val scene: Int,
    val docInfo: DocInfo?
): StrategyData() {
    companion object

    var resourceTypes: List<String> = emptyList()
        set(value: List<String>) {
            field = value
        }
}
