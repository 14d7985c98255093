/*
 * Translates between the persona resource names used here and the provider's package#name
 * identifiers. The two tables are inverses for six pairs, and any other input is returned
 * unchanged in either direction.
 */
package com.oplus.persona.ability.dataadapt.dmp

import kotlin.jvm.JvmStatic

object DmpResourceMapper {

    @JvmStatic
    fun toDmpResource(personResource: String) = when (personResource) {
        "thirdAppFile" -> "com.coloros.filemanager#third_app_file"
        "AIMemory" -> "com.oplus.aimemory#donate_AIMemory"
        "AIMemoryCollection" -> "com.oplus.aimemory#collectionDonate_Collection"
        "note" -> "com.coloros.note#note"
        "noteAttachment" -> "com.coloros.note#attachment"
        "noteTodo" -> "com.coloros.note#todo"
        else -> personResource
    }

    /**
     * A null input yields null, which the observer uses to skip the event.
     */
    @JvmStatic
    fun toPersonResource(dmpResource: String?) = when (dmpResource) {
        "com.coloros.filemanager#third_app_file" -> "thirdAppFile"
        "com.oplus.aimemory#donate_AIMemory" -> "AIMemory"
        "com.oplus.aimemory#collectionDonate_Collection" -> "AIMemoryCollection"
        "com.coloros.note#note" -> "note"
        "com.coloros.note#attachment" -> "noteAttachment"
        "com.coloros.note#todo" -> "noteTodo"
        else -> dmpResource
    }

}
