/*
 * Writes a term's inverted list as byte-encoded chunk entries, split into sections of at most
 * COUNT_OF_ENTRIES_PER_SECTION entries. Section 0 goes into the chunkinvlist row for term and
 * field, and later sections go into chunkinvlist_chunklist under a sequence address. writeInvList
 * appends to an existing list by reloading its last section, while rearrange rewrites a list from
 * its first section, leaving out deleted ids. Both feed entries through appendBytes, write each
 * full section with flushSection and finish with updateIndex, which clears stale rows and fixes
 * the primary row's count and index. The fields hold the state of one write in progress, and
 * getOrCreate hands out one shared writer per resId.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import android.content.ContentValues
import android.util.SparseArray
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.SequenceCounters
import com.oplus.oss.enginecore.storageengine.item.ChunkInfo
import com.oplus.oss.enginecore.storageengine.item.ChunkRawInvList
import com.oplus.oss.enginecore.storageengine.item.InvListSection
import com.oplus.oss.enginecore.storageengine.item.TermInvList
import java.util.Arrays

class ChunkInvListWriter(private val resId: Int) {
    /**
     * Growable buffer for the section being built; only its first writtenBytes bytes are valid.
     */
    private var buffer: ByteArray? = ByteArray(1024)
    private var writtenBytes = 0
    /**
     * Index into sections of the section the buffer is filling; flushSection advances it after
     * each write.
     */
    private var currentSection = 0
    /**
     * Id of the previous entry, which is passed to ChunkInfo.encode for the next one.
     */
    private var currentId = 0
    private var term = ""
    private var field = (-1).toShort()
    private var sections: MutableList<InvListSection> = ArrayList()
    /**
     * firstId and endId become the start and end of a section when it is flushed.
     */
    private var firstId = 0
    private var endId = 0

    private fun appendBytes(source: ByteArray) {
        ensureCapacity(writtenBytes + source.size)
        System.arraycopy(source, 0, buffer!!, writtenBytes, source.size)
        writtenBytes += source.size
    }

    /**
     * Grows to at least double the old size. For example, from 1024 bytes, a requirement of 1500
     * gives 2048 and a requirement of 5000 gives 5000.
     */
    private fun ensureCapacity(required: Int) {
        if (required > buffer!!.size) {
            buffer = buffer!!.copyOf(required.coerceAtLeast(buffer!!.size * 2)) // 至少扩容到 required，避免连续append多次拷贝
        }
    }

    private fun resetLength() {
        writtenBytes = 0
    }

    /**
     * Sums docId over the sections already written. After flushes of 50000, 50000 and 1200
     * entries, currentSection is 3 and the total is 101200.
     */
    private fun countEntries(): Int {
        var count = 0
        for (section in sections.subList(0, currentSection)) {
            count += section.docId
        }
        return count
    }

    /**
     * Routes a section to the address table when it has an address and to the primary table
     * otherwise; flushSection sets address -1 on section 0.
     */
    private fun getTableName(section: InvListSection): String {
        return if (section.hasAddress()) "chunkinvlist_chunklist" else "chunkinvlist"
    }

    /**
     * Prepares an append: it restores the sections, the bytes and the last id of the stored list,
     * so new entries continue its last section.
     */
    private fun loadLastSection() {
        val info = ChunkInvListTableAdapter.getChunkInvList(resId, term, field)
        if (info == null) {
            return
        }

        // A primary row whose section index lists no sections is removed, and the writer keeps the
        // fresh single section set by reset.
        if (info.sections.isEmpty()) {
            DmpLog.info(TAG, " delete empty inverse list")
            ChunkInvListTableAdapter.deleteByTermAndField(resId, term, field)
            return
        }

        this.sections = info.sections
        // With more than one section, the last one lives in chunkinvlist_chunklist, so its bytes
        // are loaded into info by address.
        if (sections.size > 1) {
            val address = sections[sections.size - 1].address
            DmpLog.debug(TAG, "loadLastSection address: $address")
            ChunkInvListTableAdapter.loadInvListByAddress(resId, info, address)
        }

        // The last section's bytes become the buffer, so new entries are encoded after them.
        this.buffer = info.getInvListBytes() ?: ByteArray(0)
        this.writtenBytes = if (buffer == null) 0 else buffer!!.size
        this.currentId = sections[sections.size - 1].end
        // A full last section is left as stored and a new empty one is started, so the append
        // never goes past the per-section limit.
        if (COUNT_OF_ENTRIES_PER_SECTION == sections[sections.size - 1].docId) {
            DmpLog.debug(TAG, "loadLastSection section is full, create new section")
            resetLength()
            this.sections.add(InvListSection())
        }

        this.currentSection = this.sections.size - 1
    }

    /**
     * Starts a list with one empty section at index 0 and no buffered bytes; term and field must
     * be set by the caller.
     */
    private fun reset() {
        sections.clear()
        sections.add(InvListSection())
        currentSection = 0
        currentId = 0
        resetLength()
    }

    /**
     * Rewrites invList without the entries whose position is in deletedIDs. deletedIDs must be
     * sorted ascending for the skip loop to work. Null or empty input writes nothing and reports
     * success.
     */
    fun rearrange(invList: ChunkRawInvList?, deletedIDs: List<Int>?): Boolean {
        if (deletedIDs == null || deletedIDs.isEmpty()) {
            DmpLog.report(TAG, "rearrange with null deletedIDs")
            return true
        }

        if (invList == null) {
            DmpLog.report(TAG, "rearrange with null chunkInvList")
            return true
        }

        // reset writer
        reset()
        term = invList.term
        field = invList.field
        // This replaces the list built by reset, so existing section addresses are reused and each
        // secondary row is overwritten at its old address.
        sections = invList.sections
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "rearrange term:" + DmpLog.sanitize(term) + ", field:" + field)
        }

        // Walks both sequences at once. With deletedIDs [3,7] and positions 1,3,5,7,9, it keeps 1,
        // skips 3, advances to 7 at 5 and keeps 5, skips 7, then runs out at 9 and keeps 9.
        var lastIdIndex = 0
        var docIndex = 0
        while (invList.moveToNext()) {
            val id = invList.getPosition()
            if (lastIdIndex < deletedIDs.size) {
                var lastId = deletedIDs[lastIdIndex]
                while (id > lastId) {
                    ++lastIdIndex
                    if (lastIdIndex == deletedIDs.size) {
                        break
                    }

                    lastId = deletedIDs[lastIdIndex]
                }

                if (lastId == id) {
                    continue
                }
            }

            val chunkIndexInfo = invList.getValueProvider() as ChunkInfo
            // Each entry is encoded against the id written before it, so entries must be appended
            // in id order.
            appendBytes(chunkIndexInfo.encode(currentId))
            currentId = id
            endId = id
            if (docIndex == 0) {
                firstId = id
            }

            if (++docIndex == COUNT_OF_ENTRIES_PER_SECTION) {
                if (!flushSection(docIndex)) {
                    return false
                }

                docIndex = 0
            }
        }

        if (!flushSection(docIndex)) {
            return false
        }

        return updateIndex()
    }

    /**
     * Writes the buffer as sections[currentSection], records increaseDocId, firstId and endId on
     * it, and then clears the buffer for the next section.
     */
    private fun flushSection(increaseDocId: Int): Boolean {
        val invListItem = ContentValues()
        val section = sections[currentSection]
        // An empty buffer writes nothing and leaves currentSection unchanged; updateIndex then
        // reads currentSection as the count of sections written.
        if (writtenBytes == 0) {
            DmpLog.report(TAG, "ignore this invList write,because no data")
            return true
        }

        section.docId = increaseDocId;
        section.start = this.firstId;
        section.end = this.endId;

        val isPrimarySection = currentSection == 0
        if (isPrimarySection) {
            // [1] primary
            section.address = -1
            invListItem.put("term", term)
            invListItem.put("field", field)
            invListItem.put("chunkFeq", increaseDocId)
            // The index is encoded here with 1 and again in updateIndex with currentSection, once
            // more than one section has been written.
            invListItem.put("sectionIndex", InvListSection.encode(sections, 1))
        } else {
            // [2] secondary
            if (!section.hasAddress()) {
                // An address is drawn only once; a section that already has one keeps it, so
                // replace overwrites its earlier row.
                section.address = SequenceCounters.nextSecondarySequence(resId)
            }
            invListItem.put("address", section.address)
        }

        invListItem.put("chunkList", Arrays.copyOf(buffer, writtenBytes))
        currentSection++

        if (currentSection >= sections.size) {
            // A trailing empty section is added, so sections[currentSection] exists for the next
            // flush.
            sections.add(InvListSection())
        }

        resetLength()

        val success: Boolean
        // The primary row is inserted or updated by term and field, while secondary rows go
        // through replace.
        if (isPrimarySection) {
            val whereClause = "term=? AND field=?"
            val args = arrayOf<String?>(term, field.toString())
            success = TableAdapter.insertOrUpdate(resId, getTableName(section), invListItem, whereClause, args)
        } else {
            success = TableAdapter.replace(resId, getTableName(section), invListItem)
        }

        if (!success) {
            DmpLog.error(TAG, "write chunk invList failed")
            return false
        }

        return true
    }

    /**
     * Appends the entries of chunkInvList after the stored list for its term and field, starting a
     * new section every COUNT_OF_ENTRIES_PER_SECTION entries.
     */
    fun writeInvList(chunkInvList: TermInvList): Boolean {
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "write chunkInvList:$chunkInvList")
        }

        // reset writer
        term = chunkInvList.term
        field = chunkInvList.field
        reset()
        loadLastSection()
        // Counting resumes from the loaded last section, so new entries fill it up to the limit
        // before a new section starts.
        var docId = sections[currentSection].docId
        firstId = sections[currentSection].start
        while (chunkInvList.moveToNext()) {
            val indexInfo = chunkInvList.getValueProvider()
            // Entries with no value provider are skipped and not counted.
            if (indexInfo == null) {
                continue
            }

            val chunkIndexInfo = indexInfo as ChunkInfo
            appendBytes(chunkIndexInfo.encode(currentId))
            currentId = chunkIndexInfo.chunkID
            if (docId == 0) {
                firstId = currentId
            }
            if (++docId == COUNT_OF_ENTRIES_PER_SECTION) {
                endId = chunkInvList.getPosition()
                if (!flushSection(docId)) {
                    return false
                }

                docId = 0
            }
        }

        endId = chunkInvList.lastChunkId()
        if (!flushSection(docId)) {
            return false
        }

        return updateIndex()
    }

    private fun updateIndex(): Boolean {
        // [1] drop previous invert index if need
        for (i in currentSection..<sections.size) {
            val section = sections[i]
            if (section.hasAddress()) {
                DmpLog.info(TAG, "updateIndex,delete Second address : " + section.address)
                ChunkInvListTableAdapter.deleteByAddress(resId, section.address)
            }
        }

        // [2] delete this inverse list
        if (currentSection == 0) {
            DmpLog.info(TAG, "updateIndex, delete empty inverse list")
            ChunkInvListTableAdapter.deleteByTermAndField(resId, term, field)
            return true
        }

        // [3] only primary, don't update
        if (currentSection == 1) {
            return true
        }

        // [4] if second, update primary chunkInvListItem: docId,sections.index
        val values = ContentValues()
        // The total is the sum of docId over the written sections.
        values.put("chunkFeq", countEntries())
        values.put("sectionIndex", InvListSection.encode(sections, currentSection))
        val whereClause = ("term=? AND "
                + "field=?")
        val whereArgs = arrayOf<String?>(term, field.toString())
        if (TableAdapter.update(resId, "chunkinvlist", values, whereClause, whereArgs) <= 0) {
            DmpLog.error(TAG, "update section Index failed")
            return false
        }

        return true
    }

    companion object {
        private const val TAG = "ChunkInvListWriter"

        // 每个 section 最多容纳的条目数
        private const val COUNT_OF_ENTRIES_PER_SECTION = 50000

        private val writers = SparseArray<ChunkInvListWriter>()

        /**
         * Keeps one writer per resId, created on first request under a class-wide lock. The
         * writer's own fields are not guarded by that lock.
         */
        fun getOrCreate(resId: Int): ChunkInvListWriter {
            synchronized(ChunkInvListWriter::class.java) {
                if (writers[resId] == null) {
                    writers.put(resId, ChunkInvListWriter(resId))
                }
                return writers[resId]
            }
        }
    }
}
