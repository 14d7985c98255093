/*
 * Callbacks for the stages of a download, from prepare through install; only onQuery has a default
 * empty body, so implementers must override every other method.
 */
package com.oplus.aiunit.download.core

interface DownloadListener {

    fun onPrepare(fullSize: Long, offsetSize: Long)

    fun onStart(fullSize: Long, offsetSize: Long)

    fun onProgress(fullSize: Long, offsetSize: Long, speed: Long)

    fun onSuccess(fullSize: Long, downloadSize: Long, fromBreakpoint: Boolean)

    fun onFail(err: Int)

    fun onCancel()

    fun onInstall()

    fun onQuery(info: DownloadInfo?) {
    }

}
