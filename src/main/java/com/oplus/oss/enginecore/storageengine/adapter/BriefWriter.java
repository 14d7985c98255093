/*
 * Buffers one field's brief entries (per-entry headers, type 1 value-index entries and value
 * bytes) and writes them to the database in sections, flushing a section each time its entry count
 * reaches 50000. writeBrief appends to a field's stored data: resetSections and loadLastSection
 * restore the last stored section into the buffers, appendItem fills them, writeSection flushes
 * full sections and the remainder, and updateIndex records the section list in the field's brief
 * row. rearrange follows the same write path but rebuilds a stored brief from section 0 while
 * skipping deleted docIDs. One writer per engine index is kept in a shared map, and its buffers
 * and section cursor carry state between these calls.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.content.ContentValues;
import android.util.SparseArray;

import com.oplus.oss.common.exception.IndexDataErrorException;
import com.oplus.oss.common.exception.UnsupportedTypeException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.ResourceIdCounters;
import com.oplus.oss.enginecore.storageengine.item.Brief;
import com.oplus.oss.enginecore.storageengine.item.InvListSection;
import com.oplus.oss.enginecore.storageengine.item.RawBrief;
import com.oplus.oss.enginecore.storageengine.utils.ByteArrayCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BriefWriter {
    /**
     * One writer per engine index, created on first request by getInstance.
     */
    public static final SparseArray<BriefWriter> instances = new SparseArray<>();

    public final int engineIndex;
    /**
     * field and fieldType are set by writeBrief or rearrange before any append; fieldType selects
     * the header layout in writeItemHeader and whether values are deduplicated (type 1 only).
     */
    public short field;
    public int fieldType;

    /**
     * Index into sections of the section the buffers currently fill; writeSection advances it, so
     * after a write pass it equals the number of sections written, which updateIndex relies on.
     */
    public int currentSection;
    /**
     * Section descriptors: section 0 is stored in the brief row, later ones carry an address.
     * Entries at or past currentSection after a pass are leftovers that updateIndex deletes.
     */
    public List<InvListSection> sections = new ArrayList<>();

    /**
     * Per-entry headers laid out by writeItemHeader; only the first docIDsSize bytes are in use,
     * the rest is spare capacity.
     */
    public byte[] docIDs;
    public int docIDsSize;

    /**
     * Type 1 only: 5-byte entries made of a 3-byte valueSet offset followed by a 2-byte length.
     */
    public byte[] valueIndexes;
    public int valueIndexesSize;

    /**
     * Concatenated value bytes; headers or valueIndexes entries point into it by offset.
     */
    public byte[] valueSet;
    public int valueSetSize;

    public BriefWriter(int engineIndex) {
        this.engineIndex = engineIndex;

        // Initial buffers of 1024 bytes, grown on demand
        docIDs = new byte[1024];
        valueIndexes = new byte[1024];

        valueSet = new byte[1024];
    }

    /**
     * Returns the number of bytes of one docID entry for the given field type.
     */
    public static int getDocIDInfoSize(int type) {
        // These sizes must match the bytes writeItemHeader writes, and getLastDocId steps back by
        // them: type 0 is 4 docID + 3 index + 2 length = 9, type 1 is 4 + 3 = 7, types 2 to 8 hold
        // only the 4-byte docID, type 9 is 4 + 3 + 3 = 10.
        switch (type) {
            case 0:
                return 9;
            case 1:
                return 7;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return Integer.BYTES;
            case 9:
                return 10;
            default:
                DmpLog.error("BriefWriter","getDocIDInfoSize, error type:" + type);
                throw new UnsupportedTypeException("type:" + type, 9000);
        }
    }

    public static synchronized BriefWriter getInstance(int engineIndex) {
        // The check and the creation run under the class lock, so no two writers are put for one
        // index.
        if (null == instances.get(engineIndex)) {
            instances.put(engineIndex, new BriefWriter(engineIndex));
        }

        return instances.get(engineIndex);
    }

    /**
     * The value is stored before the header because the header needs its position. For type 1,
     * appending "ab" twice yields one 2-byte copy at offset 0 and one index entry at position 0,
     * and both headers store 0.
     */
    public final void appendItem(int docID, byte[] valueBytes) {
        int valueOffset = appendValue(valueBytes);
        // type 1 refers to its value through an entry in valueIndexes
        int indexInAll = ( 1 == fieldType ? appendValueIndex(valueOffset, valueBytes.length) : valueOffset );
        writeItemHeader(docID, indexInAll, valueBytes.length);
    }

    @SuppressWarnings("java:S3776")
    public final void writeItemHeader(int docID, int indexInAll, int length) {
        // Each case grows docIDs to fit the whole entry, then writes fields in order with putLong,
        // which returns the next write position. A 3-byte index field can hold at most 16777215
        // and a 2-byte length at most 65535. An unknown type throws before anything is written.
        switch (fieldType) {
            case 0:
                ensureDocIDsCapacity(docIDsSize + 9);
                docIDsSize = ByteArrayCodec.putLong(docIDs, docIDsSize, docID, Integer.BYTES);
                docIDsSize = ByteArrayCodec.putLong(docIDs, docIDsSize, indexInAll, 3);
                docIDsSize = ByteArrayCodec.putLong(docIDs, docIDsSize, length, 2);
                break;
            case 1:
                ensureDocIDsCapacity(docIDsSize + 7);
                docIDsSize = ByteArrayCodec.putLong(docIDs, docIDsSize, docID, Integer.BYTES);
                docIDsSize = ByteArrayCodec.putLong(docIDs, docIDsSize, indexInAll, 3);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                ensureDocIDsCapacity(docIDsSize + Integer.BYTES);
                docIDsSize = ByteArrayCodec.putLong(docIDs, docIDsSize, docID, Integer.BYTES);
                break;
            case 9:
                ensureDocIDsCapacity(docIDsSize + 10);
                docIDsSize = ByteArrayCodec.putLong(docIDs, docIDsSize, docID, Integer.BYTES);
                docIDsSize = ByteArrayCodec.putLong(docIDs, docIDsSize, indexInAll, 3);
                docIDsSize = ByteArrayCodec.putLong(docIDs, docIDsSize, length, 3);
                break;
            default:
                throw new UnsupportedTypeException("type:" + fieldType, 9001);
        }
    }

    /**
     * Append valueLen and valueOffset to buffers.
     * Returns the index of valueIndex which points to the position in valueIndexes buffer.
     */
    public final int appendValueIndex(int valueOffset, int valueLength) {
        // The result is a byte position in valueIndexes, not an entry number: the third entry sits
        // at 10. appendItem calls this only for type 1.
        if (1 != fieldType) {
            DmpLog.error("BriefWriter","appendValueIndexes, invalid type:" + fieldType);
            return -1;
        }

        // An identical (offset, length) pair is reused, so repeated values share one entry.
        int index = findValueIndex(valueOffset, valueLength);
        if (-1 != index) {
            return index;
        }

        // 3 bytes for the offset plus 2 for the length.
        ensureValueIndexesCapacity(valueIndexesSize + 5);

        index = valueIndexesSize;
        valueIndexesSize = ByteArrayCodec.putLong(valueIndexes, valueIndexesSize, valueOffset, 3);
        valueIndexesSize = ByteArrayCodec.putLong(valueIndexes, valueIndexesSize, valueLength, 2);

        return index;
    }

    /**
     * Find an existing equal value, append the value to the value set if needed.
     * @param value the value to append
     * @return the offset which indicates the start position of the value
     */
    public final int appendValue(byte[] value) {
        // findValue returns -1 for every type but 1, so other types append each value even when an
        // equal one is already stored.
        int valueLength = value.length;
        int offset = findValue(value);
        if (-1 != offset) {
            return offset;
        }

        ensureValueSetCapacity(valueSetSize + valueLength);

        // The new value starts at the old end of the used region; growing keeps earlier bytes in
        // place, so offsets already handed out stay valid.
        offset = valueSetSize;
        byte[] values = value;
        System.arraycopy(values, 0, valueSet, valueSetSize, valueLength);
        valueSetSize += valueLength;

        return offset;
    }

    public final int findValue(byte[] value) {
        if (1 != fieldType) {
            return -1;
        }
        // Linear scan over the section's index entries, comparing lengths first and bytes only on
        // a length match.
        for (int i = 0; i < valueIndexesSize; i += 5) {
            int length = ByteArrayCodec.readUnsignedInt(valueIndexes, i + 3, 2);
            if (length == value.length) {
                int offset = ByteArrayCodec.readUnsignedInt(valueIndexes, i, 3);

                if (ByteArrayCodec.regionEquals(value, 0, valueSet, offset, length)) {
                    return offset;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the absolute position in valueIndexes which starts with target (offset,length).
     * Return -1 if not found.
     */
    public final int findValueIndex(int offset, int length) {
        if (1 != fieldType) {
            DmpLog.report("BriefWriter", "findValueIndex with type:" + fieldType);
            return -1;
        }
        // Both parts must match; i is a multiple of 5 and is the entry's byte position.
        for (int i = 0; i < valueIndexesSize; i += 5) {
            if (ByteArrayCodec.readUnsignedInt(valueIndexes, i, 3) == offset) {
                int valueLength = ByteArrayCodec.readUnsignedInt(valueIndexes, i + 3, 2);
                if (valueLength == length) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final int getLastDocId() {
        // Steps back one entry size from docIDsSize to the start of the last entry; needs at least
        // one entry, which writeSection checks before calling.
        return ByteArrayCodec.readUnsignedInt(docIDs, docIDsSize - getDocIDInfoSize(fieldType), Integer.BYTES);
    }

    public final int getFirstDocId() {
        // Entries are appended in input order, so this is the docID of the first entry written to
        // the section.
        return ByteArrayCodec.readUnsignedInt(docIDs,
                0, Integer.BYTES);
    }

    public final String getTableName(InvListSection section) {
        // sections with an address are stored in the value table
        return (section.hasAddress() ? "brief_value" : "brief");
    }

    public final void ensureDocIDsCapacity(int requiredCapacity) {
        // Grows to double the current length or to the requested size, whichever is larger: a
        // 1024-byte buffer needing 1030 becomes 2048, one needing 5000 becomes 5000. Existing
        // bytes are kept.
        if (requiredCapacity > docIDs.length) {
            docIDs = Arrays.copyOf(docIDs, Math.max(docIDs.length * 2, requiredCapacity));
        }
    }

    public final void ensureValueIndexesCapacity(int requiredCapacity) {
        if (requiredCapacity > valueIndexes.length) {
            valueIndexes = Arrays.copyOf(valueIndexes, Math.max(valueIndexes.length * 2, requiredCapacity));
        }
    }

    public final void ensureValueSetCapacity(int requiredCapacity) {
        if (requiredCapacity > valueSet.length) {
            valueSet = Arrays.copyOf(valueSet, Math.max(valueSet.length * 2, requiredCapacity));
        }
    }

    /**
     * Load the last section of the field into the buffers.
     * Update last section in db!
     */
    public final void loadLastSection() {
        RawBrief last = BriefTableAdapter.getBriefByField(engineIndex, field);
        DmpLog.debug("BriefWriter", "loadTheLastSection, rawBrief:" + last);
        // Without a stored brief, the single empty section from resetSections stays current and
        // writing starts at section 0.
        if (null == last) {
            return ;
        }

        // The stored type must equal the one being written, since both sets of entries end up in
        // the same buffers with one layout.
        if (last.getFieldType() != fieldType) {
            throw new IndexDataErrorException("Excepted type:" + last.getFieldType() + ", actual:" + fieldType,
                    6008);
        }

        // The stored section list replaces the fresh one, so sections that already have an address
        // keep it when rewritten.
        sections = last.getSections();
        // If there is more than one section, update the last section in the table
        if (sections.size() > 1) {
            int address = sections.get(sections.size() - 1).getAddress();

            DmpLog.debug("BriefWriter", "loadTheLastSection:" + address);
            BriefTableAdapter.loadBriefValues(engineIndex, last, address);
        }
        // The buffers take the stored arrays with sizes equal to their lengths, so new entries
        // follow the existing ones and the whole last section is written again.
        docIDs = last.getDocIds();
        valueIndexes = last.getValueOffsets();
        valueSet = last.getValues();

        docIDsSize = docIDs.length;
        valueIndexesSize = valueIndexes.length;
        valueSetSize = valueSet.length;

        // A section's docId holds the entry count writeSection stored in it, so 50000 means it is
        // full and is not reopened.
        if (50000 == sections.get(sections.size() - 1).getDocId()) {
            // the last section is full, start a new empty section
            DmpLog.debug("BriefWriter", "loadTheLastSection section is full, create new section");
            resetSizes();
            sections.add(new InvListSection());
        }
        // Points at the section being continued, or at the newly added empty one.
        currentSection = sections.size() - 1;
    }

    /**
     * Leaves exactly one empty section at index 0 and zero used sizes; the buffer arrays
     * themselves are kept and overwritten.
     */
    public final void resetSections() {
        sections.clear();
        sections.add(new InvListSection());
        currentSection = 0;
        resetSizes();
    }

    /**
     * Rebuilds the brief stored at address without entries whose docIDs are in deletedDocIDs.
     * Returns true without writing when nothing is to be deleted or no brief exists there, and
     * false when a section write or the index update fails.
     */
    public boolean rearrange(int address, int[] deletedDocIDs) {
        if (null == deletedDocIDs || 0 == deletedDocIDs.length) {
            DmpLog.report("BriefWriter", "rearrange with null deletedIDs");
            return true;
        }

        RawBrief item = BriefTableAdapter.getBriefByPosition(engineIndex, address);
        if (null == item) {
            DmpLog.report("BriefWriter", "rearrange, null brief, offset:" + address);
            return true;
        }

        resetSections();
        field = item.getField();
        fieldType = item.getFieldType();
        // currentSection stays 0 from resetSections, so rewriting starts at section 0, reuses
        // stored addresses, and updateIndex deletes any sections no longer filled.
        sections = item.getSections();
        byte[] valueBytes;

        DmpLog.debug("BriefWriter", "rearrange field:" + field);

        int countBriefsInCurrentSection = 0;
        int idx = 0;
        // Stored docIDs and deletedDocIDs are walked together and idx only moves forward, so both
        // must be ascending. With deleted {3,7} and stored 1,3,5,7,9: 1 is kept, 3 skipped, 5
        // moves idx to 7 and is kept, 7 skipped, 9 exhausts the list and is kept.
        while (item.moveToNext()) {
            int docID = item.getCount();

            if (idx < deletedDocIDs.length) {
                int nextDeleteDocID = deletedDocIDs[idx];
                while (docID > nextDeleteDocID) {
                    idx++;
                    if (idx == deletedDocIDs.length) break;
                    nextDeleteDocID = deletedDocIDs[idx];
                }

                if (nextDeleteDocID == docID) {
                    continue;
                }
            }

            valueBytes = item.getValueBytes();
            appendItem(docID, valueBytes);
            countBriefsInCurrentSection++;

            // A full section is flushed and the count restarts; writeSection also advances
            // currentSection and clears the used sizes.
            if (countBriefsInCurrentSection == 50000) {
                if (!writeSection(50000)) {
                    return false;
                }
                countBriefsInCurrentSection = 0;
            }
        }

        // write the last section
        if (!writeSection(countBriefsInCurrentSection)) {
            return false;
        }

        // Runs after all writes so currentSection equals the number of sections written.
        if (!updateIndex()) {
            return false;
        }

        DmpLog.debug("BriefWriter", "rearrange end");
        return true;
    }

    public final void resetSizes() {
        docIDsSize = 0;
        valueIndexesSize = 0;
        valueSetSize = 0;
    }

    public final boolean updateIndex() {
        // Delete extra sections
        for (int i = currentSection; i < sections.size(); i++) {
            InvListSection section = sections.get(i);
            if (section.hasAddress()) {
                DmpLog.info("BriefWriter", "updateIndex, deleteSecond addr:" + section.getAddress());
                BriefTableAdapter.deleteByAddress(engineIndex, section.getAddress());
            }
        }

        // 0 means no entry was written, so the field's brief row is removed; 1 means writeSection
        // already stored the single row with multiSection 0.
        if (0 == currentSection) {
            DmpLog.info("BriefWriter", "updateIndex, delete empty brief");
            BriefTableAdapter.deleteByField(engineIndex, field);
            return true;
        } else if (1 == currentSection){
            DmpLog.debug("BriefWriter", "updateIndex, do not update index because only one section");
            return true;
        }

        // With two or more sections the brief row is flagged multiSection and given the encoded
        // index of the first currentSection sections: 120000 entries give 50000, 50000 and 20000
        // and encode(sections, 3). Success means at least one row changed.
        ContentValues values = new ContentValues();
        String[] whereArgs = {
                String.valueOf(field),
        };
        values.put("multiSection", 1);
        values.put("sectionIndex", InvListSection.encode(sections, currentSection));
        return (TableAdapter.update(engineIndex, "brief", values,
                "field=?", whereArgs) > 0);
    }

    /**
     * docNum is the entry count recorded in the section. With empty buffers nothing is written and
     * currentSection is not advanced.
     */
    public final boolean writeSection(int docNum) {
        ContentValues values = new ContentValues();
        InvListSection section = sections.get(currentSection);

        if (0 == docIDsSize) {
            DmpLog.report("BriefWriter", "write, ignore because no data");
            return true;
        }

        section.setDocId(docNum);
        section.setStart(getFirstDocId());
        section.setEnd(getLastDocId());

        // Section 0 carries the field's metadata and a one-section index; updateIndex rewrites
        // that index when more sections follow.
        if (0 == currentSection) {
            section.setAddress(-1);
            values.put("field", field);
            values.put("type", fieldType);
            values.put("multiSection", 0);
            values.put("sectionIndex", InvListSection.encode(sections, 1));
        } else {
            // A section that already has an address keeps it; a new one takes the next id from
            // ResourceIdCounters.
            if (!section.hasAddress()) {
                ResourceIdCounters counter = ResourceIdCounters.getInstance();
                section.setAddress(counter.nextCursorId(engineIndex));
            }
            values.put("address", section.getAddress());
        }
        // Copies trimmed to the used sizes, taken before resetSizes below so the buffers can be
        // reused at once.
        values.put("docIDs", Arrays.copyOf(docIDs, docIDsSize));
        values.put("valueIndexes", Arrays.copyOf(valueIndexes, valueIndexesSize));
        values.put("valueSet", Arrays.copyOf(valueSet, valueSetSize));

        // warn when a section holds many value index entries
        final int stringCountPerSection = valueIndexesSize / 5;
        if (stringCountPerSection > 64) {
            DmpLog.report("BriefWriter", "************************ WARNING ****************************");
            DmpLog.report("BriefWriter", "String count in this section:" + stringCountPerSection);
            DmpLog.report("BriefWriter", "OptString is used for cases that have many duplicated string.");
            DmpLog.report("BriefWriter", "We advise to replace OptString with String to speed up.");
            DmpLog.report("BriefWriter", "*************************************************************");
        }
        // Adds an empty section when moving past the end, so sections.get(currentSection) stays
        // valid on the next call; section still refers to the one just written, which picks the
        // table.
        currentSection++;
        if (currentSection >= sections.size()) {
            sections.add(new InvListSection());
        }

        resetSizes();
        return TableAdapter.replace(engineIndex, getTableName(section), values);
    }

    /**
     * Write the given brief, continuing from the field's last section.
     * @param brief the Brief to write for a field
     * @return true on succeed, false on failed
     */
    public boolean writeBrief(Brief brief) {
        DmpLog.debug("BriefWriter", "write brief:" + brief);
        field = brief.getField();
        fieldType = brief.getFieldType();

        resetSections();
        loadLastSection();

        // Continues counting from the entries already in the loaded section, so appending fills it
        // up to 50000 before a new one starts.
        int countBriefsInCurrentSection = sections.get(currentSection).getDocId();

        byte[] valueBytes;
        while (brief.moveToNext()) {
            valueBytes = brief.getBytes();
            appendItem(brief.getCount(), valueBytes);
            countBriefsInCurrentSection++;

            if (countBriefsInCurrentSection == 50000) {
                if (!writeSection(50000)) {
                    return false;
                }
                countBriefsInCurrentSection = 0;
            }
        }
        // write the last section
        if (!writeSection(countBriefsInCurrentSection)) {
            return false;
        }

        if (!updateIndex()) {
            return false;
        }

        DmpLog.debug("BriefWriter", "write end");
        return true;
    }
}
