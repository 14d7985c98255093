/*
 * Base for per-resource extractors that turn a stored document's fields into a DocRecord of
 * keywords and a last-modified time. The companion reads the recommend-query configuration from
 * RUSManager and gates work through canCreateWork. createExtractor maps a resource string to its
 * subclass. Subclasses read fields through getFieldText and getTimestamp, which resolve a
 * configured name via getFieldValue, then trim keyword lists with collectLimitedValues.
 */
package com.oplus.oss.enginecore.searchengine.query.extractor

import android.util.Pair
import com.oplus.os.OplusBuild
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.config.oss.TextExtractConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.query.item.DocRecord

abstract class TextExtractor(val config: TextExtractConfig) {

    open fun reset() {}
    /**
     * By default this gives a record with no keywords and a zero timestamp; subclasses override it
     * with their own field reading.
     */
    open fun buildItem(metaData: FieldStore, indexConfig: IndexConfig): DocRecord {
        return DocRecord(
            metaData.size(),
            null,
            0
        )
    }
    /**
     * By default this always reports success, paired with the same empty record that buildItem
     * returns by default.
     */
    open fun buildItemWithStatus(metaData: FieldStore, indexConfig: IndexConfig):
        Pair<Boolean, DocRecord> {
        return Pair(
            true,
            DocRecord(
                metaData.size(),
                null,
                0
            )
        )
    }
    /**
     * setOfNotNull drops unconfigured fields and merges duplicates, so a title and content
     * configured to the same name give one entry.
     */
    open fun getFieldNames(): Array<String> {
        return setOfNotNull(config.title, config.content, config.lastModified).toTypedArray()
    }

    fun getTimestamp(
        configField: String?,
        metaData: FieldStore,
        indexConfig: IndexConfig
    ): Long {
        // Returns 0 when no field is configured, when getFieldValue finds no config, when the type
        // differs, or when the stored value is not a Long.
        configField ?: return 0
        val fieldWithType = getFieldValue(configField, metaData, indexConfig)
        // Field type 6 holds a Long value
        return if (fieldWithType?.first == 6) {
            fieldWithType.second as? Long ?: 0L
        } else {
            0
        }
    }

    /**
     * Collects at most three non-empty values; returns null when none is found.
     */
    fun collectLimitedValues(src: List<String>): HashSet<String>? {
        val values = HashSet<String>()
        for (item in src) {
            if (item.isNullOrEmpty()) {
                continue
            }
            // add returns false for a duplicate, so only new values count toward the limit. For
            // example, ["a", "", "a", "b", "c", "d"] skips the empty string and the repeat and
            // stops at {a, b, c}.
            if (values.add(item) && values.size >= 3) {
                break
            }
        }
        return if (values.isEmpty()) null else values
    }

    companion object {
        fun getSupportedResources(): Set<String> {
            return RUSManager.getInstance()
                .getRUSConfig().aiSearchConfig.recommendQueryConfig.getSupportResources()
        }

        fun getFieldValue(fieldName: String, metaData: FieldStore, indexConfig: IndexConfig):
            Pair<Int, Any?>? {
            val fieldConfig = indexConfig.getStoreFieldConfig(fieldName)
            // An unknown field name is logged and yields null, which the text and timestamp
            // readers turn into their empty defaults.
            if (fieldConfig == null) {
                DmpLog.info("ITextExtractor", "getFieldValue $fieldName failed, no config found.")
                return null
            }
            // The type code is returned with the raw value so that callers can check it before
            // casting.
            return Pair(fieldConfig.fieldType, metaData.getFieldValue(fieldConfig.field.toShort()))
        }

        fun getFieldText(
            configField: String?,
            metaData: FieldStore,
            indexConfig: IndexConfig,
            maxLength: Int
        ): String {
            configField ?: return ""
            val fieldWithType = getFieldValue(configField, metaData, indexConfig)
            // Field type 0 holds a String value
            if (fieldWithType?.first != 0) {
                return ""
            }
            val value = fieldWithType.second as? String ?: return ""
            // A non-positive maxLength turns truncation off; otherwise a 200-character title with
            // maxLength 128 comes back as its first 128 characters.
            return if (maxLength <= 0 || value.length <= maxLength) {
                value
            } else {
                value.substring(0, maxLength)
            }
        }

        @JvmStatic
        fun hasExtractConfig(resource: String): Boolean {
            return RUSManager.getInstance()
                .getRUSConfig().aiSearchConfig.recommendQueryConfig.getTextExtractConfig(resource) != null
        }

        fun createExtractor(resource: String): TextExtractor {
            // A resource without an extract config throws here. Resources not listed below throw
            // even when a config exists, and subclass constructors may still throw when required
            // fields are missing.
            val config = RUSManager.getInstance()
                .getRUSConfig().aiSearchConfig.recommendQueryConfig.getTextExtractConfig(resource) ?: throw IllegalArgumentException("createExtractor failed, extract config not found")
            return when (resource) {
                "com.oneplus.note#note",
                "com.coloros.note#note" -> NoteTextExtractor(config)

                "com.oneplus.note#todo",
                "com.coloros.note#todo" -> TodoTextExtractor(config)

                "calendarTodo" -> CalendarTodoTextExtractor(config)

                "calendar" -> CalendarTextExtractor(config)

                "file" -> FileTextExtractor(config)

                "settings" -> SettingsTextExtractor(config)

                "com.oplus.aimemory#donate_AIMemory" -> DonateAiMemoryTextExtractor(config)

                else -> throw IllegalArgumentException("createExtractor failed, invalid resource")
            }
        }

        @JvmStatic
        fun canCreateWork(resource: String?): Boolean {
            // The checks run in order and stop at the first failure, logging its reason: the AI
            // search setting, the OS version, the feature switch, the resource list, and then
            // device support for AI ask.
            val context = ContextUtils.getContext()
            if (!AISearchSettingData.askEnable(context)) {
                DmpLog.info("ITextExtractor", "canCreateWork false: aiSearch button not open")
                return false
            }
            if (OplusBuild.getOplusOSVERSION() < 37) {
                DmpLog.info("ITextExtractor", "canCreateWork false: OSVersion < 16")
                return false
            }
            if (!RUSManager.getInstance()
                .getRUSConfig().aiSearchConfig.recommendQueryConfig.featureSwitch
            ) {
                DmpLog.info("ITextExtractor", "canCreateWork false: feature offline")
                return false
            }
            // A null resource skips the supported-resource check, so only the device and global
            // conditions are tested.
            if (resource != null && resource !in getSupportedResources()) {
                DmpLog.info("ITextExtractor", "canCreateWork false: resource $resource not supported")
                return false
            }
            if (!DMPInfo.getInstance().isAiAskSupported()) {
                DmpLog.info("ITextExtractor", "canCreateWork false: ai ask not support")
                return false
            }
            return true
        }

        fun getLastModifiedKey(resource: String): String? {
            return RUSManager.getInstance()
                .getRUSConfig().aiSearchConfig.recommendQueryConfig.getTextExtractConfig(resource)?.lastModified
        }
    }
}
