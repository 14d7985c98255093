/*
 * Keeps, for one extracted text of a resource, the sorted list of document ids it occurs in, along
 * with the newest modification time, optional embedding and sparse-weight bytes, and push
 * counters. Ids are stored as delta-encoded varints. decodeDocIds rebuilds the list in each
 * byte-array constructor, and encodeDocIds packs it back for getDocIdBytesArray. mergeDocs and
 * removeDocs change the list in place and both leave it sorted ascending, which the delta encoding
 * and the removal walk rely on.
 */
package com.oplus.oss.enginecore.searchengine.query.item

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.utils.VarIntCodec

/**
 * list of doc ids in an extract text's inverted index object;
 * [docIds] MUST BE ordered, first one is the smallest number;
 * [lastModified] represents the latest modification timestamp of its docs;
 */
class ExtractTextInvList {
    val resId: Int
    val textType: Int
    val extractText: String
    val docIds: MutableList<Int>
    var lastModified: Long = 0L
    var embedding: ByteArray? = null
        private set
    var sparseWeight: ByteArray? = null
        private set
    var pushCount: Int = 0
        private set
    var validPush: Int = 0
        private set
    var frozen: Int = 0
        private set

    companion object {
        private const val TAG = "ExtractTextInvList"

        /**
         * Cap on the ids written by encodeDocIds; ids beyond the first 500 are dropped from the
         * encoded bytes.
         */
        private const val MAX_DOC_SIZE = 500

        // 使用 Comparator 实现降序排序
        @JvmField
        val DESCENDING_COMPARATOR = Comparator<ExtractTextInvList> { a, b ->
            // lastModified 降序（大的在前）
            compareValues(b.lastModified, a.lastModified)
        }

        /**
         * decode delta-encoded varint bytes into doc id list
         */
        fun decodeDocIds(bytes: ByteArray): MutableList<Int> {
            val list = mutableListOf<Int>()
            var offset = 0
            var acc = 0

            // Each varint is a gap from the previous id; e.g. gaps 3, 4, 3 rebuild ids 3, 7, 10.
            // Empty input gives an empty list.
            while (offset < bytes.size) {
                val gap = VarIntCodec.readVarInt(bytes, offset)
                offset += VarIntCodec.varIntSize(gap)
                acc += gap
                list.add(acc)
            }
            return list
        }

        /**
         * encode doc id list into delta-encoded varint bytes
         */
        fun encodeDocIds(docIds: List<Int>): ByteArray? {
            if (docIds.isEmpty()) {
                DmpLog.info(TAG, "convertDocIDs2BytesArray failed, empty docIds")
                return null
            }

            val limitedList = docIds.take(MAX_DOC_SIZE)
            // The buffer is sized at five bytes per id and trimmed to the bytes actually written.
            val max = limitedList.size * 5
            val buf = ByteArray(max)

            var off = 0
            var prev = 0

            for (docID in limitedList) {
                // Writes the gap from the previous id, starting from 0, so ids 3, 7, 10 become 3,
                // 4, 3; writeVarInt returns the next free offset.
                off = VarIntCodec.writeVarInt(docID - prev, buf, off)
                prev = docID
            }

            return if (off < max) {
                buf.copyOf(off) // 等价于 Arrays.copyOf
            } else {
                buf
            }
        }
    }

    constructor(
        resId: Int,
        textType: Int,
        extractText: String,
        docs: ByteArray,
        embedding: ByteArray?,
        sparseWeight: ByteArray?,
        lastModified: Long
    ) {
        this.resId = resId
        this.extractText = extractText
        this.textType = textType
        this.docIds = decodeDocIds(docs)
        this.embedding = embedding
        this.sparseWeight = sparseWeight
        this.lastModified = lastModified
    }

    /**
     * Only this constructor restores the push counters; the others leave them at 0.
     */
    constructor(
        resId: Int,
        textType: Int,
        extractText: String,
        docs: ByteArray,
        embedding: ByteArray?,
        sparseWeight: ByteArray?,
        lastModified: Long,
        pushCount: Int,
        validPush: Int,
        frozen: Int
    ) {
        this.resId = resId
        this.extractText = extractText
        this.textType = textType
        this.docIds = decodeDocIds(docs)
        this.lastModified = lastModified
        this.pushCount = pushCount
        this.validPush = validPush
        this.frozen = frozen
        this.embedding = embedding
        this.sparseWeight = sparseWeight
    }

    constructor(
        resId: Int,
        textType: Int,
        extractText: String,
        docs: ByteArray,
        lastModified: Long
    ) {
        this.resId = resId
        this.extractText = extractText
        this.textType = textType
        this.docIds = decodeDocIds(docs)
        this.lastModified = lastModified
    }

    constructor(
        resId: Int,
        textType: Int,
        extractText: String,
        docs: ByteArray
    ) {
        this.resId = resId
        this.textType = textType
        this.extractText = extractText
        this.docIds = decodeDocIds(docs)
    }

    constructor(resId: Int,
                textType: Int,
                extractText: String,
                docs: List<DocRecord>) {
        this.resId = resId
        this.textType = textType
        this.extractText = extractText
        // Ids are sorted here because DocRecords can arrive in any order; maxOf throws
        // NoSuchElementException on an empty list.
        this.docIds = docs.map { it.docId }.sorted().toMutableList()
        this.lastModified = docs.maxOf { it.lastModified }
    }

    /**
     * convert doc id list to array[bytes]
     */
    fun getDocIdBytesArray(): ByteArray? {
        // Returns null for an empty list.
        return encodeDocIds(docIds)
    }

    /**
     * 合批添加新doc: 如果该docID已经存在, 不做处理;
     * 如果该docID不存在，放入list中，放入过程需要保证list顺序
     */
    fun mergeDocs(docList: List<DocRecord>): Boolean {
        val updatedDoc = mutableListOf<DocRecord>()
        val newDoc = mutableListOf<DocRecord>()

        // 查找哪些docId是新增的
        for (doc in docList) {
            var alreadyHas = false
            // Linear scan of docIds for each incoming doc; a match leaves both the id and
            // lastModified untouched.
            for (docID in docIds) {
                if (docID == doc.docId) {
                    updatedDoc.add(doc)
                    alreadyHas = true
                    break
                }
            }

            if (!alreadyHas) {
                newDoc.add(doc)
            }
        }

        // 添加新增docId并更新lastModified值
        for (doc in newDoc) {
            docIds.add(doc.docId)
            if (lastModified < doc.lastModified) {
                lastModified = doc.lastModified
            }
        }

        // Appended ids land at the end, so re-sorting restores ascending order.
        docIds.sort()
        // Returns true no matter what was merged.
        return true
    }

    /**
     * 批量删除doc
     */
    fun removeDocs(delDocs: IntArray): Boolean {
        // 过滤需要删除doc
        val validDocIds = mutableListOf<Int>()
        var originalIndex = 0
        var deletedIndex = 0

        // 过滤掉需要删除doc
        while (originalIndex < docIds.size && deletedIndex < delDocs.size) {
            if (docIds[originalIndex] < delDocs[deletedIndex]) {
                validDocIds.add(docIds[originalIndex])
                originalIndex++
            } else if (docIds[originalIndex] > delDocs[deletedIndex]) {
                deletedIndex++
            } else {
                originalIndex++
                deletedIndex++
            }
        }

        // 添加剩余doc id
        while (originalIndex < docIds.size) {
            validDocIds.add(docIds[originalIndex])
            originalIndex++
        }

        DmpLog.debug(TAG, "valid doc change from ${docIds.joinToString()} to ${validDocIds.joinToString()}")
        // 如果有docID被删除，更新docIds列表
        if (docIds.size != validDocIds.size) {
            docIds.clear()
            docIds.addAll(validDocIds)
            return true
        }
        return false
    }

    override fun toString(): String {
        return "ExtractTextInvList {text=$extractText, type=$textType, lastModified=$lastModified, " +
                "docList=${docIds.joinToString()}"
    }
}
