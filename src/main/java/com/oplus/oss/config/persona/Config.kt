/*
 * Pairs an app package name with the resource codes it supplies.
 */
package com.oplus.oss.config.persona

internal data class Config(val pkgName: String, val resources: List<String>)
