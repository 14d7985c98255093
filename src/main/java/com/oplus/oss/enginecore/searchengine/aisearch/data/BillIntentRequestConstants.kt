/*
 * Holds the default entranceType and source strings that BillIntentRequest sends.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

object BillIntentRequestConstants {
    const val ENTRANCE_TYPE_BILL_COLLECTION = "bill_collection"
    const val SOURCE_AI_SEARCH = "aisearch"
}
