/*
 * Holds one impression result: an id, source names, tag texts, memory texts and a flag that the
 * repository sets from new-data checks.
 */
package com.oplus.persona.business.engine.impress.data.model

data class AIImpressData(
    val id: Long,
    val dataSource: ArrayList<String>,
    val memoryTags: ArrayList<String>,
    val memories: ArrayList<String>,
    val isPageAccessed: Boolean = false
) {
    companion object {
        const val SOURCE_AI_MEMORY = "ai_memory"
        const val SOURCE_SPEECH_ASSIST = "speech_assist"

        /**
         * Fallback result when loading cannot proceed, with id 0 and three empty lists.
         */
        fun createEmpty(): AIImpressData {
            return AIImpressData(0, ArrayList(), ArrayList(), ArrayList())
        }
    }
}
