package com.oplus.persona.common.utils

import java.io.File

/**
 * 判断文件是否存在并且是个文件, 而不是个文件夹
 */
val File.isRegularFile: Boolean
    get() = FileUtils.isRegularFile(this)
