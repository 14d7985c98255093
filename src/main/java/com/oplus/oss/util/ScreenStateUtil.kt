/*
 * Builds a bit mask of the current screen from orientation, multi-window mode and a global
 * folding-mode setting. collectScreenFlags recomputes each bit, stores it in the shared public
 * fields and returns the combined mask. The is* helpers test single bits of any mask, and
 * toDisplayMode maps a whole mask to a mode number.
 */
package com.oplus.oss.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import com.oplus.oss.common.utils.DmpLog

object ScreenStateUtil {
    // 位标志：1 横屏，2 多窗口，4 可折叠，8 折叠屏展开
    @JvmField
    var screenFlags = 0
    @JvmField
    var landscapeFlag = 0
    @JvmField
    var multiWindowFlag = 0
    @JvmField
    var foldableFlag = 0
    @JvmField
    var foldedOpenFlag = 0

    @JvmStatic
    fun isPortrait(screenFlags: Int): Boolean = (screenFlags and 1 != 1)

    @JvmStatic
    fun isInMultiWindow(screenFlags: Int): Boolean =
        (screenFlags and 2 == 2)

    @JvmStatic
    fun isFoldable(screenFlags: Int): Boolean =
        (screenFlags and 4 == 4)

    @JvmStatic
    fun isFoldableOpen(screenFlags: Int): Boolean =
        (screenFlags and 8 == 8)

    /**
     * Returns -1 when the setting is absent. collectScreenFlags treats -1 as not foldable and 1 as
     * open.
     */
    @JvmStatic
    fun getFoldingMode(context: Context): Int =
        Settings.Global.getInt(
            context.contentResolver,
            "oplus_system_folding_mode",
            -1
        )


    @JvmStatic
    fun collectScreenFlags(context: Context): Int {
        // Every field is reset first so no value from an earlier call survives; the fields are
        // global, so each call overwrites them.
        screenFlags = 0
        landscapeFlag = 0
        multiWindowFlag = 0
        foldableFlag = 0
        foldedOpenFlag = 0

        // Portrait gives 1 xor 1 = 0; any other orientation gives 0 xor 1 = 1.
        landscapeFlag =
            (if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                1
            } else {
                0
            }) xor 1
        multiWindowFlag =
            if (context is Activity && context.isInMultiWindowMode) {
                2
            } else {
                0
            }

        val foldingMode = getFoldingMode(context)

        foldableFlag = if (foldingMode != -1) {
            4
        } else {
            0
        }
        foldedOpenFlag =
            if (foldingMode == 1) {
                8
            } else {
                0
            }

        screenFlags =
            landscapeFlag or multiWindowFlag or foldableFlag or foldedOpenFlag


        DmpLog.debug(
            "TestScreen",
            "isPortrait:" + isPortrait(screenFlags)
                    + " isInMultiWindow:" + isInMultiWindow(screenFlags)
                    + " isFoldable:" + isFoldable(screenFlags)
                    + " isFoldableOpen:" + isFoldableOpen(screenFlags)
                    + " foldableStatus:" + foldingMode
        )
        return screenFlags
    }

    @JvmStatic
    fun toDisplayMode(screenFlags: Int): Int {
        // Only exact masks match: 0 gives 2, and 1, 5 and 15 give 0. Any other mask, such as 12
        // for portrait, foldable and open, gives 1.
        return when (screenFlags) {
            0 -> 2
            1, 5, 15 -> 0
            else -> 1
        }
    }
}
