/*
 * Writes extracted-text inverted lists for one resource, where each row maps a word to the
 * DocRecords that contain it and is tagged with a source code for query generation or the text
 * plugin. On construction it compares the stored schema version with the one listed for the
 * resource. A change clears the table and resets both progress markers, and the markers are then
 * loaded from prefs. writeQueryDocs and writeExtractDocs each build a word-to-records map outside
 * the lock, then under a per-resource lock merge it into existing rows or insert new ones and save
 * their progress marker in the same transaction. writeExtractDocs also drops words the reviewer
 * rejects before anything is written.
 */
package com.oplus.oss.enginecore.indexengine

import android.util.SparseArray
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.exception.IndexLimitedException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.IndexConfig
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.query.extractor.TextExtractor
import com.oplus.oss.enginecore.searchengine.query.item.DocRecord
import com.oplus.oss.enginecore.searchengine.query.item.ExtractTextInvList
import com.oplus.oss.enginecore.searchengine.query.plugin.TextReviewClient
import com.oplus.oss.enginecore.searchengine.query.plugin.TextReviewResult
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.ExtractTextInvListTableAdapter
import com.oplus.oss.enginecore.storageengine.adapter.PrefsTableAdapter

class ExtractTextWriter(
    // resource ID
    private val mResID: Int,

    // resource name
    private val resource: String,
    // ai search service
    private val aiCapability: AiSearchService,
    // index config
    private val indexConfig: IndexConfig
) {

    /**
     * One extractor per writer, created from the resource name; flush resets its state between
     * batches.
     */
    private val mExtractor: TextExtractor = TextExtractor.createExtractor(resource)
    /**
     * The same object is returned to every ExtractTextWriter built for this mResID, so schema
     * migration and write transactions of separate instances for one resource do not interleave.
     */
    private val mWriterLock: Any = getResourceLock(mResID)
    private val mStorage: DatabaseManager = DatabaseManager.getInstance()
    /**
     * Compared against getDatabaseSize by checkDbSizeLimit; it is read once at construction, so
     * later config changes do not reach this instance.
     */
    private val mMaxDbSize: Long = ConfigManager.getInstance().getWorkConfig(mResID).maxDbSize
    /**
     * last doc id handled by text extraction, -1 if none
     */
    var textExtractLastDoc: Int = -1
        private set

    /**
     * last doc id handled by query generation, -1 if none
     */
    var queryGeneratedLastDoc: Int = -1
        private set

    init {
        // Must run before the markers are read, because a version change resets both markers to -1
        // in prefs; reading first would keep stale values.
        checkSchemaVersion()

        // Stored as a long and narrowed to Int; a missing key yields -1, meaning no document
        // handled yet.
        textExtractLastDoc =
            PrefsTableAdapter.getLong(mResID, "", KEY_TEXT_EXTRACT_PROGRESS, DOC_ID_NEGATIVE.toLong())
                .toInt()
        queryGeneratedLastDoc =
            PrefsTableAdapter.getLong(mResID, "", KEY_QUERY_GENERATE_PROGRESS, DOC_ID_NEGATIVE.toLong())
                .toInt()
        DmpLog.debug(
            TAG,
            "resID:" + mResID + ", last doc=" + textExtractLastDoc + " " + queryGeneratedLastDoc
        )
    }

    // insert new inverted list rows
    fun addToInvertedTable(lViewResult: List<ExtractTextInvList>): Boolean {
        DmpLog.info(TAG, "add2InvTable " + lViewResult.size)
        // Rows are added one by one with no transaction of their own; inside this class the call
        // comes from updateOrInsertDocs, within the transaction opened by the write methods. The
        // result is always true and reports nothing per row.
        for (viewResult in lViewResult) {
            mStorage.addExtractText(mResID, viewResult)
        }
        return true
    }

    /**
     * Compares the stored extract schema version with the SCHEMA_VERSIONS entry for this resource.
     * A missing stored version is just recorded, with no clearing; a different one clears the
     * inverted table and resets both markers. Each branch rechecks under mWriterLock, so only one
     * instance writes. Example: "settings" expects 1; a stored 0 triggers the clear, while a
     * missing value (-1) just stores 1.
     */
    private fun checkSchemaVersion() {
        val expectedVersion = getSchemaVersion(resource)
        val storedVersion = PrefsTableAdapter.getLong(mResID, "", KEY_EXTRACT_VERSION, VERSION_NONE)
        if (storedVersion == VERSION_NONE) {
            synchronized(mWriterLock) {
                // double check
                val recheck =
                    PrefsTableAdapter.getLong(mResID, "", KEY_EXTRACT_VERSION, VERSION_NONE)
                if (recheck == VERSION_NONE) {
                    DmpLog.info(
                        TAG,
                        "Schema version not set for " + resource + ", initializing to " + expectedVersion
                    )
                    PrefsTableAdapter.put(mResID, "", KEY_EXTRACT_VERSION, expectedVersion)
                }
            }
            return
        }

        // The stored value is a Long and is narrowed before comparing with the Int version.
        if (storedVersion.toInt() != expectedVersion) {
            synchronized(mWriterLock) {
                // double check after acquiring lock to ensure only one thread performs migration
                val recheck =
                    PrefsTableAdapter.getLong(mResID, "", KEY_EXTRACT_VERSION, VERSION_NONE)
                if (recheck.toInt() != expectedVersion) {
                    DmpLog.info(
                        TAG,
                        "Schema version changed for " + resource + ": " + recheck + " -> " + expectedVersion + ", clearing table"
                    )
                    // table clear and prefs reset run in one transaction;
                    // if clearing the table fails, the prefs are left untouched.
                    mStorage.beginTransaction(mResID)
                    try {
                        try {
                            ExtractTextInvListTableAdapter.clearAll(mResID)
                        } catch (e: Exception) {
                            DmpLog.error(
                                TAG,
                                "Failed to clear table for " + resource + ", skip resetting prefs: " + e.message
                            )
                            // Returning here skips markTransactionSuccessful, so the finally block
                            // ends the transaction uncommitted and the old version stays stored;
                            // the next writer built for this resource attempts the migration
                            // again.
                            return
                        }
                        // table is cleared, safe to reset progress/prefs within this transaction
                        PrefsTableAdapter.put(
                            mResID,
                            "",
                            KEY_TEXT_EXTRACT_PROGRESS,
                            DOC_ID_NEGATIVE
                        )
                        PrefsTableAdapter.put(
                            mResID,
                            "",
                            KEY_QUERY_GENERATE_PROGRESS,
                            DOC_ID_NEGATIVE
                        )
                        // The version is written last, in the same transaction as the marker
                        // resets, so all three commit together or not at all.
                        PrefsTableAdapter.put(mResID, "", KEY_EXTRACT_VERSION, expectedVersion)
                        mStorage.markTransactionSuccessful(mResID)
                    } finally {
                        mStorage.endTransaction(mResID)
                    }
                } else {
                    DmpLog.debug(
                        TAG,
                        "Schema version already migrated for " + resource + " by another thread"
                    )
                }
            }
        }
    }

    /**
     * check db size limit
     */
    private fun checkDbSizeLimit() {
        // Called before any extraction work and throws instead of writing. A size exactly equal to
        // the limit still passes.
        val currDbSize = mStorage.getDatabaseSize(mResID)
        // over max db size
        if (currDbSize > mMaxDbSize) {
            throw IndexLimitedException(
                "Current db size:$currDbSize, limit:$mMaxDbSize",
                6051
            )
        }
    }

    /**
     * reset the extractor
     */
    fun flush() {
        mExtractor.reset()
    }

    /**
     * Builds a record for each doc and indexes its words under SCO_QUERY. Extraction stops at the
     * first doc whose status is false and returns false with nothing written, including the words
     * of earlier docs. On success the marker becomes the largest size() value in the list and is
     * stored in the same transaction as the rows.
     */
    fun writeQueryDocs(nullQueryDocs: List<FieldStore>): Boolean {
        checkDbSizeLimit()
        // LinkedHashMap keeps words in first-seen order. A DocRecord is added to the list of every
        // word it yields, so one record object can sit under several words.
        val wordDocMap: MutableMap<String, MutableList<DocRecord>> = LinkedHashMap()

        for (doc in nullQueryDocs) {
            val pair = mExtractor.buildItemWithStatus(
                doc,
                indexConfig
            )
            val succ = pair.first
            if (!succ) {
                return false
            }
            val docRecord = pair.second

            docRecord.extractTexts?.forEach { word: String ->
                val list = wordDocMap.computeIfAbsent(word) { ArrayList() }
                list.add(docRecord)
            }
        }

        synchronized(mWriterLock) {
            mStorage.beginTransaction(mResID)
            try {
                // add records
                updateOrInsertDocs(SCO_QUERY, wordDocMap)

                // maxOf throws NoSuchElementException on an empty list; the transaction then ends
                // without being marked successful.
                val maxId = nullQueryDocs.maxOf { it.size() }
                // modify the last query gen doc id
                queryGeneratedLastDoc = maxId

                PrefsTableAdapter.put(
                    mResID,
                    "",
                    KEY_QUERY_GENERATE_PROGRESS,
                    queryGeneratedLastDoc
                )

                mStorage.markTransactionSuccessful(mResID)
            } finally {
                mStorage.endTransaction(mResID)
            }
        }
        return true
    }

    /**
     * Same flow as writeQueryDocs, but rows are stored under SCO_TEXT_PLUGIN and buildItem returns
     * no status to check. Every distinct word is sent to the reviewer before the transaction. Any
     * outcome other than NonPassTexts throws IllegalStateException, so nothing is written and the
     * marker does not move.
     */
    fun writeExtractDocs(nullExtractDocs: List<FieldStore>, reviewer: TextReviewClient) {
        checkDbSizeLimit()
        val wordDocMap: MutableMap<String, MutableList<DocRecord>> = LinkedHashMap()
        for (doc in nullExtractDocs) {
            val docRecord = mExtractor.buildItem(doc, indexConfig)
            docRecord.extractTexts?.forEach { word: String ->
                val list = wordDocMap.computeIfAbsent(word) { ArrayList() }
                list.add(docRecord)
            }
        }

        /** extract keyword: check illegal words  */
        if (!wordDocMap.isEmpty()) {
            // The blocking review runs before mWriterLock is taken, so the lock is not held while
            // waiting for the reviewer.
            val words: HashSet<String> = wordDocMap.keys.toHashSet()
            val reviewResult = reviewer.checkTextsBlocking(words).result
            if (reviewResult !is TextReviewResult.TextReviewOutcome.NonPassTexts) {
                DmpLog.info(TAG, "query-recommend: review exception remove all")
                throw IllegalStateException(
                    reviewResult.toString()
                )
            }

            val illegalWords = reviewResult
                .nonPassTexts

            // A rejected word loses its map entry, and removeWord is called on each DocRecord that
            // listed it; those same record objects are still written under their other words.
            // Example: a record with words a and b where b is rejected is written only under a and
            // no longer holds b.
            for (illegalWord in illegalWords) {
                val removeList = wordDocMap.remove(illegalWord)
                // A rejected word that no document produced gives null and is skipped.
                if (removeList != null) {
                    for (remove in removeList) {
                        remove.removeWord(illegalWord)
                        DmpLog.info(
                            TAG,
                            "query-recommend: word:$illegalWord is illegal, abandon"
                        )
                    }
                }
            }
        }

        synchronized(mWriterLock) {
            mStorage.beginTransaction(mResID)
            try {
                // add records
                updateOrInsertDocs(SCO_TEXT_PLUGIN, wordDocMap)

                // As in writeQueryDocs, an empty input list makes maxOf throw inside the
                // transaction.
                val maxId = nullExtractDocs.maxOf { it.size() }
                textExtractLastDoc = maxId
                DmpLog.info(TAG, "query-recommend: keyword extract last doc = $textExtractLastDoc")

                PrefsTableAdapter.put(
                    mResID,
                    "",
                    KEY_TEXT_EXTRACT_PROGRESS,
                    textExtractLastDoc
                )

                mStorage.markTransactionSuccessful(mResID)
            } finally {
                mStorage.endTransaction(mResID)
            }
        }
    }

    fun getExtractorNames(): Array<String> {
        return mExtractor.getFieldNames()
    }

    /**
     * Splits the words into those that already have a row for this source and new ones. Existing
     * rows get the new records merged in and are updated, and their words are removed from the
     * map, so only the remaining entries are inserted. The caller's map is modified. Example:
     * words a, b, c with a stored row for b; b is merged and updated, a and c become new rows.
     */
    private fun updateOrInsertDocs(
        word2DocSource: Int,
        words2WriteDoc: MutableMap<String, MutableList<DocRecord>>
    ) {
        val duplicatedItems = ExtractTextInvListTableAdapter.getInstancesByTexts(
            mResID,
            word2DocSource,
            words2WriteDoc.keys.toTypedArray()
        )

        // update docs
        if (duplicatedItems.isNotEmpty()) {
            for (duplicatedItem in duplicatedItems) {
                val remove = words2WriteDoc.remove(duplicatedItem.extractText)
                if (remove != null) {
                    duplicatedItem.mergeDocs(remove)
                }
            }
            updateDocList(duplicatedItems)
        }

        // insert docs
        val insertList: MutableList<ExtractTextInvList> = ArrayList()
        for (entry in words2WriteDoc.entries) {
            val invList = ExtractTextInvList(
                mResID, word2DocSource, entry.key,
                entry.value
            )
            insertList.add(invList)
        }

        // Every word already had a row, so there is nothing to insert.
        if (insertList.isEmpty()) {
            return
        }

        addToInvertedTable(insertList)
    }

    private fun updateDocList(lViewResult: List<ExtractTextInvList>): Boolean {
        DmpLog.info(TAG, "updateDocList " + lViewResult.size)
        // Writes back each merged row one by one inside the caller's transaction; the method
        // always returns true.
        for (viewResult in lViewResult) {
            mStorage.updateExtractText(mResID, viewResult, true)
        }

        return true
    }

    companion object {
        private const val TAG = "ExtractTextWriter"

        // prefs keys for extraction progress and schema version
        private const val KEY_TEXT_EXTRACT_PROGRESS = "text_extract_last_doc"
        private const val KEY_QUERY_GENERATE_PROGRESS = "query_generated_last_doc"
        private const val KEY_EXTRACT_VERSION = "text_extract_schema_version"
        private const val VERSION_NONE = -1L
        private const val DOC_ID_NEGATIVE = -1

        // source of the inverted list rows
        private const val SCO_QUERY = 0
        private const val SCO_TEXT_PLUGIN = 1

        /**
         * Keyed by resource ID; no entry is ever removed, so one lock object per resource is kept
         * for the life of the companion.
         */
        private val lockPool: SparseArray<Any> = SparseArray()

        @Synchronized
        fun getResourceLock(resID: Int): Any {
            var lock = lockPool.get(resID)
            if (lock == null) {
                lock = Any()
                lockPool.put(resID, lock)
            }
            return lock
        }

        private fun getSchemaVersion(resource: String): Int {
            // Resources missing from SCHEMA_VERSIONS get 0, the same value as most listed ones.
            return SCHEMA_VERSIONS[resource] ?: 0
        }

        /**
         * Raising a resource's number makes the next writer built for it clear its inverted table
         * and restart both progress markers from -1.
         */
        private val SCHEMA_VERSIONS: Map<String, Int> = mapOf(
            "file" to 0,
            "settings" to 1,
            "calendar" to 0,
            "calendarTodo" to 0,
            "com.coloros.note#note" to 0,
            "com.oneplus.note#note" to 0,
            "com.coloros.note#todo" to 0,
            "com.oneplus.note#todo" to 0,
            "com.oplus.aimemory#donate_AIMemory" to 0,
        )
    }
}
