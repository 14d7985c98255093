/*
 * Decides from the project name whether the device is a foldable, and raises screen target
 * temperatures below 45 to 45 on such devices.
 */
@file:JvmName("KtProductUtils")

package com.oplus.oss.common.utils

/**
 * 特殊机型处理
 */

private val foldProductCodes = listOf(
    "24001","24002","24201","22003","22203","22899","22023","22223")

/**
 * 它是否是折叠机型
 */
private val isFoldDevice by lazy {
    // Evaluated once, on first use, so the project name is read only once per process.
    checkFoldProduct()
}

private val specialProductCodes = listOf(
    "23231","23051","23241", "23243", "23881", "23882","23883", "24267","24268","24269")

/**
 * 屏幕温度，折叠机型的目标温度最低为45度，如果目标温度小于45度，则返回45度
 * @param targetTemperature 目标温度
 */
fun clampTargetTemperature(targetTemperature: Int): Int {
    // On a fold device 40 becomes 45 and 50 stays 50; other devices are never changed.
    if (isFoldDevice && targetTemperature < 45) {
        DmpLog.debug("KtProductUtils","It's fold prj, set targetTemperature = 45")
        return 45
    }
    return targetTemperature
}

/**
 * 检查是否一个fold机型
 */
fun checkFoldProduct() : Boolean {
    // Needs an exact match with one of the listed codes.
    if (foldProductCodes.contains(SystemProductNames.getProjectName())) {
        return true
    }
    return false
}
