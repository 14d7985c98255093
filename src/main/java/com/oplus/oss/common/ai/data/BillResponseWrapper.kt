/*
 * Renames JSON keys by plain text substitution so bill responses read docID and probeResult.
 */
package com.oplus.oss.common.ai.data

object BillResponseWrapper {

    fun transform(json: String): String {
        return when {
            // Unless relatedResult is absent or written as an empty array, it becomes docID;
            // otherwise relatedBillIds does.
            json.contains("\"relatedResult\"") &&
                    !json.contains("\"relatedResult\":[]") &&
                    !json.contains("\"relatedResult\": []")
                -> json.replace("\"relatedResult\"", "\"docID\"")
                .replace("\"recommendText\"", "\"probeResult\"")
            else -> json.replace("\"relatedBillIds\"", "\"docID\"")
                .replace("\"recommendText\"", "\"probeResult\"")
        }
    }
}
