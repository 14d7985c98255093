/*
 * Offers a Java-callable static check that takes a unique work name.
 */
package com.oplus.oss.bussiness.framework.workmanager

object UniqueWorkNameChecker {
    @JvmStatic
    fun checkUniqueWorkName(uniqueWorkName: String) {
    }
}
