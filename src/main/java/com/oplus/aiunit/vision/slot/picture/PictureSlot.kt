/*
 * Exposes the detector's output as a list of parsed labels. The results getter reads the result
 * string on every access and parses it as a JSON array of label objects.
 */
package com.oplus.aiunit.vision.slot.picture

import com.oplus.aiunit.core.base.AiContext
import com.oplus.aiunit.core.base.OutputSlot
import com.oplus.aiunit.vision.result.picture.LabelResult
import org.json.JSONArray

class PictureSlot(aiContext: AiContext) : OutputSlot(aiContext) {
    val results: List<LabelResult>?
        get() {
            // When there is no result string, the getter returns null rather than an empty list.
            val jsonStr = getResultString()
                ?: return null
            try {
                val ret: MutableList<LabelResult> =
                    ArrayList<LabelResult>()
                val jsonArray = JSONArray(jsonStr)
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    // Entries that are not objects, or that fail fromJson, are skipped, so one bad
                    // entry keeps the rest.
                    val label = LabelResult.fromJson(jsonArray.optJSONObject(i))
                    if (label != null) {
                        ret.add(label)
                    }
                    i++
                }
                return ret
            } catch (e: Exception) {
                return null
            }
        }
}
