/*
 * Checks that a class runs in the process named by its ProcessRestricted annotation, but only when
 * isDebugBuild returns true.
 */
package com.oplus.persona.ability.dispatcher.multiprocess.verify

import android.content.Context
import com.oplus.persona.common.log.PsnLog

/**
 * The process context verifier
 */
class ProcessContextVerifier {

    companion object {
        private const val TAG = "ProcessContextVerifier"
        /**
         * Since this is "release", isDebugBuild returns false and verifyRunningProcess logs and
         * returns without checking.
         */
        private const val BUILD_TYPE = "release"
    }

    // Verification only runs on debug builds
    fun isDebugBuild(): Boolean {
        return BUILD_TYPE.equals("debug", ignoreCase = true)
    }

    fun verifyRunningProcess(context: Context, currentClass: Class<*>) {
        if (!isDebugBuild()) {
            PsnLog.debug(TAG, "is not target build type, ignore verify")
            return
        }
        // Throws IllegalArgumentException with this message when the process check fails.
        require(ProcessRestricted.isRunningInProcess(context, currentClass)) {
            "Class ${currentClass.simpleName} is not allowed to run on this process!"
        }
        PsnLog.debug(TAG, "${currentClass.simpleName}::verifyRunningProcess pass")
    }
}
