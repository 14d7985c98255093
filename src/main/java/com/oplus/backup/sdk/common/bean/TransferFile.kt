package com.oplus.backup.sdk.common.bean

/**
 * 待传输的文件
 */
data class TransferFile(
    /**
     * 源路径
     */
    var srcPath: String = "",
    /**
     * 目标路径
     */
    var destPath: String = "",
    /**
     * 文件类型
     */
    var type: Int = 8
)
