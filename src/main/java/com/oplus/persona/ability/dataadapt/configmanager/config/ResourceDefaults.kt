/*
 * Provides the package-name lookup for resources and the predefined resource lists used by the
 * engine configs.
 */
package com.oplus.persona.ability.dataadapt.configmanager.config

import com.oplus.persona.ability.dataadapt.dmp.data.TagNames

object ResourceDefaults {
    /**
     * This must be declared before the lists below. Their Resource constructors read it for the
     * default packageName while this object is still initializing.
     */
    val packageNames = mapOf(
        "AIMemory" to "com.oplus.aimemory",
        "AIMemoryCollection" to "com.oplus.aimemory",
        "gallery" to "com.coloros.gallery3d",
        "note" to "com.coloros.note",
        "noteAttachment" to "com.coloros.note",
        "noteTodo" to "com.coloros.note",
        "file" to "andes.oplus.documentsreader",
        "calendar" to "com.coloros.calendar"
    )

    val aiMemoryResources = listOf(
        Resource(name = "AIMemory", fields = arrayOf()),
        Resource(name = "AIMemoryCollection", fields = arrayOf()),
    )

    /**
     * The gallery resource requests every tag name in TagNames.allTags as its fields.
     */
    val galleryResources = listOf(
        Resource(
            name = "gallery",
            fields = TagNames.allTags
        ),
    )
}
