/*
 * Declares the check that returns true when a named resource may be dispatched.
 */
package com.oplus.oss.common.checker

interface DispatchChecker {
    fun canDispatch(resource: String): Boolean
}
