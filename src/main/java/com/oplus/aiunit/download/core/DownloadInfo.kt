/*
 * Mutable record of one download's byte counts, file name and status; toString shows only the name
 * and status.
 */
package com.oplus.aiunit.download.core

class DownloadInfo {

    var totalSize = 0L
    var downloadedSize = 0L

    var fileName: String = ""
    /**
     * Starts at -1 until a status is assigned.
     */
    var status = -1

    override fun toString(): String {
        return "DownloadInfo($fileName, $status)"
    }
}
