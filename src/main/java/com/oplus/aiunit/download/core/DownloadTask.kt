/*
 * Immutable pairing of a task name, its command and the listener that receives its callbacks.
 */
package com.oplus.aiunit.download.core

class DownloadTask(
    val name: String,
    val command: Command,
    val listener: DownloadListener
)
