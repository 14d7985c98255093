/*
 * A null-safe check that a File exists and is a normal file.
 */
package com.oplus.persona.common.utils

import java.io.File

object FileUtils {

    @JvmStatic
    fun isRegularFile(file: File?): Boolean {
        return file != null && file.exists() && file.isFile
    }
}
