/*
 * Stores dictionary keyword groups, labels and serialized automaton groups as JSON files in a
 * "dictionary_cache" folder under the app's files directory. Each file name is an MD5 hash of the
 * file path and config version, plus the automaton type for automaton files, so each combination
 * maps to one fixed file. The load path checks the stored format marker, config version, path and
 * type, and deletes the file on any mismatch. clearCacheByVersion removes every file stamped with
 * a given config version. IO, security and JSON failures are logged and never thrown; a failed
 * load returns null.
 */
package com.oplus.oss.bussiness.gallery.bucket

import android.content.Context
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object DictionaryCacheStore {
    /**
     * The directory is created on any call that finds it missing, so every other method can build
     * file paths from it directly.
     */
    fun getCacheDirectory(context: Context): File =
        File(context.filesDir, "dictionary_cache").apply { if (!exists()) mkdirs() }

    /**
     * For example, path "a.json" and version 3 hash the text "a.json_3", giving "dict_" plus 32
     * hex characters plus ".cache"; a new version produces a new name instead of reusing the old
     * file.
     */
    fun buildDictionaryCacheFileName(filePath: String, version: Int): String =
        "dict_${md5Hash("${filePath}_$version")}.cache"

    /**
     * The type becomes a third part of the hashed text, for example "a.json_3_group", so automaton
     * files never share a name with dictionary files.
     */
    fun buildAutomatonCacheFileName(filePath: String, version: Int, automatonType: String): String =
        "automaton_${md5Hash("${filePath}_${version}_$automatonType")}.cache"

    fun clearCacheByVersion(context: Context, version: Int) {
        try {
            val cacheDir = getCacheDirectory(context)
            // getCacheDirectory has just tried to create the folder, so this return is reached
            // only when that creation failed.
            if (!cacheDir.exists()) return
            var cleared = 0
            cacheDir.listFiles()?.forEach { file ->
                // Unreadable cache files are deleted and counted as cleared too
                try {
                    val json = file.readText(Charsets.UTF_8)
                    // Each file is read first as dictionary data and then as automaton data, and
                    // the second parse runs only when the first does not yield this version; files
                    // stamped with other versions are kept.
                    val shouldClear = GsonHelper.fromJson(json, CachedDictionaryData::class.java)?.configVersion == version ||
                            GsonHelper.fromJson(json, CachedAutomatonData::class.java)?.configVersion == version
                    if (shouldClear) { file.delete(); cleared++ }
                } catch (_: IOException) {
                    file.delete(); cleared++
                } catch (_: JsonSyntaxException) {
                    file.delete(); cleared++
                } catch (_: JsonParseException) {
                    file.delete(); cleared++
                } catch (_: SecurityException) {
                    file.delete(); cleared++
                }
            }
            DmpLog.debug("DictionaryCache", "Cleared $cleared cache files for version $version")
        } catch (e: SecurityException) {
            DmpLog.error("DictionaryCache", "Failed to clear cache by version (security error): ${e.message}")
        } catch (e: IOException) {
            DmpLog.error("DictionaryCache", "Failed to clear cache by version (IO error): ${e.message}")
        }
    }

    fun saveKeywordGroups(context: Context, filePath: String, version: Int, keywordGroups: List<List<String>>) {
        try {
            val cacheFile = File(getCacheDirectory(context), buildDictionaryCacheFileName(filePath, version))
            // version = 1 is the cache format marker that loads compare against, while
            // configVersion carries the caller's version; labels stay null in this shape.
            val json = GsonHelper.toJson(CachedDictionaryData(version = 1, configVersion = version, filePath = filePath, labels = null, keywordGroups = keywordGroups))
            // An empty JSON string is treated as a serialization failure, so nothing is written
            // and any existing file stays as it was.
            if (json.isNotEmpty()) { cacheFile.writeText(json, Charsets.UTF_8); DmpLog.debug("DictionaryCache", "Saved ${keywordGroups.size} keyword groups to cache: ${cacheFile.name}") }
            else DmpLog.error("DictionaryCache", "Failed to serialize keyword groups to JSON")
        } catch (e: IOException) { DmpLog.error("DictionaryCache", "Failed to save keyword groups to cache (IO error): ${e.message}") }
        catch (e: SecurityException) { DmpLog.error("DictionaryCache", "Failed to save keyword groups to cache (security error): ${e.message}") }
    }

    /**
     * Builds the same file name as saveKeywordGroups for a given path and version, so the two
     * methods write to one file; keywordGroups stay null here.
     */
    fun saveLabels(context: Context, filePath: String, version: Int, labels: List<String>) {
        try {
            val cacheFile = File(getCacheDirectory(context), buildDictionaryCacheFileName(filePath, version))
            val json = GsonHelper.toJson(CachedDictionaryData(version = 1, configVersion = version, filePath = filePath, labels = labels, keywordGroups = null))
            if (json.isNotEmpty()) { cacheFile.writeText(json, Charsets.UTF_8); DmpLog.debug("DictionaryCache", "Saved ${labels.size} labels to cache: ${cacheFile.name}") }
            else DmpLog.error("DictionaryCache", "Failed to serialize labels to JSON")
        } catch (e: IOException) { DmpLog.error("DictionaryCache", "Failed to save labels to cache (IO error): ${e.message}") }
        catch (e: SecurityException) { DmpLog.error("DictionaryCache", "Failed to save labels to cache (security error): ${e.message}") }
    }

    /**
     * Returns null when the file is missing, cannot be parsed, is stale or holds no list, so
     * callers must be ready to rebuild.
     */
    fun loadAutomatonGroups(context: Context, filePath: String, version: Int): List<Map<String, Any>>? {
        return try {
            val cacheFile = File(getCacheDirectory(context), buildAutomatonCacheFileName(filePath, version, "group"))
            if (!cacheFile.exists()) {
                DmpLog.debug("DictionaryCache", "Automaton group cache file not found: ${cacheFile.name}")
                return null
            }
            val cachedData = GsonHelper.fromJson(cacheFile.readText(Charsets.UTF_8), CachedAutomatonData::class.java)
            if (cachedData == null) {
                DmpLog.error("DictionaryCache", "Failed to parse automaton group cache file: ${cacheFile.name}")
                return null
            }
            // A difference in any of these four fields deletes the file, so later loads stop
            // reading it and it can be saved again.
            if (cachedData.version != 1 || cachedData.configVersion != version || cachedData.filePath != filePath || cachedData.automatonType != "group") {
                DmpLog.debug("DictionaryCache", "Automaton group cache version mismatch, invalidating cache: ${cacheFile.name}")
                cacheFile.delete(); return null
            }
            // List entries that are not maps are dropped silently, and their keys are taken as
            // strings without a check; a non-list or absent payload returns null.
            val groups = (cachedData.serializedData as? List<*>)
                ?.filterIsInstance<Map<*, *>>()
                ?.map {
                    @Suppress("UNCHECKED_CAST")
                    it as Map<String, Any>
                }
                ?: return null
            DmpLog.debug("DictionaryCache", "Loaded automaton group from cache: ${cacheFile.name}, groups: ${groups.size}")
            groups
        } catch (e: IOException) { DmpLog.error("DictionaryCache", "Failed to load automaton group from cache (IO error): ${e.message}"); null }
        catch (e: JsonSyntaxException) { DmpLog.error("DictionaryCache", "Failed to load automaton group from cache (JSON syntax error): ${e.message}"); null }
        catch (e: JsonParseException) { DmpLog.error("DictionaryCache", "Failed to load automaton group from cache (JSON parse error): ${e.message}"); null }
        catch (e: ClassCastException) { DmpLog.error("DictionaryCache", "Failed to load automaton group from cache (type cast error): ${e.message}"); null }
        catch (e: SecurityException) { DmpLog.error("DictionaryCache", "Failed to load automaton group from cache (security error): ${e.message}"); null }
    }

    fun saveAutomatonGroups(context: Context, filePath: String, version: Int, serializedData: List<Map<String, Any>>) {
        try {
            val cacheFile = File(getCacheDirectory(context), buildAutomatonCacheFileName(filePath, version, "group"))
            // Writes exactly the fields loadAutomatonGroups checks: format 1, this config version,
            // this path and type "group".
            val json = GsonHelper.toJson(CachedAutomatonData(version = 1, configVersion = version, filePath = filePath, automatonType = "group", serializedData = serializedData))
            if (json.isNotEmpty()) { cacheFile.writeText(json, Charsets.UTF_8); DmpLog.debug("DictionaryCache", "Saved automaton group to cache: ${cacheFile.name}, groups: ${serializedData.size}") }
            else DmpLog.error("DictionaryCache", "Failed to serialize automaton group to JSON")
        } catch (e: IOException) { DmpLog.error("DictionaryCache", "Failed to save automaton group to cache (IO error): ${e.message}") }
        catch (e: SecurityException) { DmpLog.error("DictionaryCache", "Failed to save automaton group to cache (security error): ${e.message}") }
    }

    fun md5Hash(input: String): String {
        return try {
            // Each digest byte becomes two lowercase hex characters, so the name part is always 32
            // characters long.
            MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        } catch (e: NoSuchAlgorithmException) {
            DmpLog.error("DictionaryCache", "MD5 algorithm not found: ${e.message}")
            // Without MD5 the raw input is returned, so the file name then holds the path and
            // version text itself.
            input
        }
    }
}
