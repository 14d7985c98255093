package com.oplus.oss.config.oss

import com.google.gson.annotations.SerializedName
import com.oplus.oss.config.ConfigManager

data class TextExtractConfig(
    @SerializedName("resource")
    var resource: String?,
    @SerializedName("alias")
    val alias: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("content")
    val content: String?,
    @SerializedName("lastModified")
    val lastModified: String?,
    @SerializedName("priority")
    val priority: Int?
) {
    /**
     * Possible null
     */
    fun valid(): String? {
        // valid changes resource as a side effect, so the alias-derived value stays after the
        // first call; any other alias leaves the deserialized resource unchanged.
        when (alias) {
            ALIAS_TODO -> resource = ConfigManager.getNoteTodoResource()
            ALIAS_NOTE -> resource = ConfigManager.getNoteResource()
        }
        return resource
    }

    companion object {
        private const val ALIAS_NOTE = "note"
        private const val ALIAS_TODO = "todo"
    }
}
