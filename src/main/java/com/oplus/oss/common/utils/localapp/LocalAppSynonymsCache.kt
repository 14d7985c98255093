package com.oplus.oss.common.utils.localapp

import android.content.Context
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.oplus.oss.common.utils.JsonFileReader
import com.oplus.oss.common.utils.processor.StringNormalization

/**
 * Loads the synonyms asset once per process and returns the cached list on later calls.
 */
object LocalAppSynonymsCache {
    private var cachedSynonyms: List<SynonymEntry>? = null

    fun getSynonymsList(context: Context): List<SynonymEntry> {
        if (cachedSynonyms == null) {
            val dirName = StringNormalization.lowercase("localApp") + "/"
            if (JsonFileReader.assetExists(
                    context.assets, "LocalAppSynonyms.json", dirName
                )
            ) {
                val jsonStr = JsonFileReader.readAssetFileAtPath("LocalAppSynonyms.json", dirName)
                // The anonymous TypeToken subclass keeps the element type that erasure would drop,
                // so Gson builds SynonymEntry objects rather than maps.
                val listType = object : TypeToken<List<SynonymEntry>>() {}.type
                cachedSynonyms = Gson().fromJson(jsonStr, listType)
            } else {
                cachedSynonyms = emptyList()
            }
        }
        // Gson can return null, for example on blank text; the caller then gets an empty list and
        // the next call reads the asset again.
        return cachedSynonyms ?: emptyList()
    }

    /**
     * Gson sets these fields reflectively, so a key missing from the JSON leaves a field
     * uninitialized, and equals, hashCode and toString then throw.
     */
    class SynonymEntry {
        @SerializedName("pkg_name")
        lateinit var pkgName: String

        @SerializedName("synonyms_app_name")
        lateinit var synonymsAppName: List<String>

        /**
         * Checks if this SynonymEntry is the same as another object.
         *
         * @param other The object to compare with.
         * @return True if the objects are the same, false otherwise.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SynonymEntry) return false
            if (pkgName != other.pkgName) return false
            if (synonymsAppName != other.synonymsAppName) return false
            return true
        }

        /**
         * Generates a hash code for this SynonymEntry instance.
         *
         * @return The hash code value.
         */
        override fun hashCode(): Int {
            var result = pkgName.hashCode()
            result = 31 * result + synonymsAppName.hashCode()
            return result
        }

        /**
         * Returns a string representation of this SynonymEntry instance.
         *
         * @return The string representation.
         */
        override fun toString(): String {
            return "SynonymsCoreConfig(pkgName=$pkgName, synonymsAppName=$synonymsAppName)"
        }
    }
}
