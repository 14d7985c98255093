/*
 * Reads a map's docID entry as a Long, with -1 as the default.
 */
package com.oplus.persona.ability.dataadapt.dmp.data

import com.oplus.persona.common.ext.toLongOr

internal fun Map<String, String?>.parseDocId(): Long {
    return this["docID"].toLongOr(-1L)
}
