/*
 * Holds one image label (id, score, label and English label) and builds it from a JSON object.
 */
package com.oplus.aiunit.vision.result.picture

import org.json.JSONException
import org.json.JSONObject

class LabelResult(
    /**
     * label's id
     */
    val id: Int = -1,
    /**
     * Confidence score
     */
    val score: Float = 0f,
    /**
     * Label
     */
    val label: String = "",
    /**
     * Label in English, may be empty
     */
    val enLabel: String = ""
) {
    override fun toString(): String {
        return "LabelResult[id:" + id + ", score:" + score + ", label:" + label + ", enLabel:" + enLabel + "]"
    }

    companion object {
        @JvmStatic
        fun fromJson(jsonObj: JSONObject?): LabelResult? {
            // A null object, or a missing or mistyped id, score or label, gives null instead of
            // throwing.
            if (jsonObj == null) return null
            try {
                val id = jsonObj.getInt("id")
                // The score is read as a double and narrowed to Float, so 0.87 becomes 0.87f.
                val score = jsonObj.getDouble("score").toFloat()
                val label = jsonObj.getString("label")
                // The English label is optional: optString gives an empty string when the key is
                // absent.
                val enLabel = jsonObj.optString("enLabel")
                return LabelResult(id, score, label, enLabel)
            } catch (e: JSONException) {
                return null
            }
        }
    }
}
