/*
 * Holds the Content-Encoding gzip header as a name-to-value pair.
 */
package com.oplus.persona.common.http

object GzipHeader {
    val gzipHeader = "Content-Encoding" to "gzip"
}
