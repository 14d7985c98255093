/*
 * Turns media ids into ten-character document ids and recognises ids of that length.
 */
package com.oplus.oss.bypasssearch.gallery

import kotlin.jvm.JvmStatic

object GalleryUtils {
    private const val GALLERY_INIT_INVALID_DOC_ID = "0000000000"
    private const val GALLERY_INIT_DOC_ID_MAX_LENGTH = 10


    /**
     * Keeps only digits, pads them to ten with zeros and turns the first zero into 1, so "img_42"
     * gives "1000000042"; no digits gives the invalid id, and ten or more digits return the input
     * unchanged.
     */
    @JvmStatic
    fun generateDocId(mediaID: String): String {
        val numberPart = StringBuilder()
        for (char in mediaID) {
            if (char.isDigit()) {
                numberPart.append(char)
            }
        }

        val number = numberPart.toString()

        if (number.isEmpty()) {
            return GALLERY_INIT_INVALID_DOC_ID
        }

        if (number.length >= GALLERY_INIT_DOC_ID_MAX_LENGTH) {
            return mediaID
        }

        return number
            .padStart(GALLERY_INIT_DOC_ID_MAX_LENGTH, '0')
            .replaceFirst("0", "1")
    }

    @JvmStatic
    fun isMediaId(id: String): Boolean {
        return id != GALLERY_INIT_INVALID_DOC_ID && id.isNotEmpty() && id.length == GALLERY_INIT_DOC_ID_MAX_LENGTH
    }
}
