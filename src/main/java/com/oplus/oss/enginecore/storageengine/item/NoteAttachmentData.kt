/*
 * Holds one note attachment: document ID, local ID, file URI, optional OCR text, a Bundle of
 * extras, and its offset in the note text, which is nullable and -1 by default. equals, hashCode
 * and toString all cover these six properties. imageOcr, extras and the offset are mutable, so the
 * result of equals can change after construction.
 */
package com.oplus.oss.enginecore.storageengine.item

import android.os.Bundle

class NoteAttachmentData(val docId: Int, val localId: String, val fileUri: String?, var imageOcr: String? = null, var extras: Bundle = Bundle(), var fileOffsetInNoteText: Int? = -1) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NoteAttachmentData) return false

        if (docId != other.docId) return false
        if (localId != other.localId) return false
        if (fileUri != other.fileUri) return false
        if (imageOcr != other.imageOcr) return false
        if (extras != other.extras) return false
        if (fileOffsetInNoteText != other.fileOffsetInNoteText) return false

        return true
    }

    /**
     * Each property is folded in as 31 * result plus its hash, with nulls adding 0, so the order
     * of the terms affects the value.
     */
    override fun hashCode(): Int {
        var result = docId.hashCode()
        result = 31 * result + localId.hashCode()
        result = 31 * result + (fileUri?.hashCode() ?: 0)
        result = 31 * result + (imageOcr?.hashCode() ?: 0)
        result = 31 * result + extras.hashCode()
        result = 31 * result + (fileOffsetInNoteText?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "NoteAttachmentData(docId=$docId, localId=$localId, fileUri=$fileUri, imageOcr=$imageOcr, extras=$extras, fileOffsetInNoteText=$fileOffsetInNoteText)"
    }

}
