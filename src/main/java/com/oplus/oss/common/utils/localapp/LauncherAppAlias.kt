package com.oplus.oss.common.utils.localapp

/** LauncherAppAlias
 * Stores pkg, title, className and userId of a launcher app
 *
 * @param pkg
 * @param title
 */
data class LauncherAppAlias(
    val pkg: String = "",
    val title: String = "",
    val className: String = "",
    val userId: String = ""
) {}
