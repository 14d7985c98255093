package com.oplus.backup.sdk.common.bean

/**
 * 应用备份本地文件的容器
 */
data class FileWrapper(
    /**
     * 文件/文件夹标识，8 为文件，4 为文件夹
     */
    var type: Int = 0,
    /**
     * 文件全路径，XXX/XXX/XXX
     */
    var path: String? = null,
    /**
     * 文件大小
     */
    var length: Long = 0
) {
    /**
     * 当前是否是文件
     *
     * @return true if 文件/文件夹标识 == 8
     */
    fun isFile() = type == 8

    /**
     * 当前是否是文件夹
     *
     * @return true if 文件/文件夹标识 == 4
     */
    fun isFolder() = type == 4
}
