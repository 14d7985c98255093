/*
 * Builds and shows the delete-confirmation alert, which has a "don't remind again" checkbox. The
 * user's choice, as a button id and the checkbox state, is logged and passed to the caller's
 * block. An exposure event is traced as true when the dialog is built and as false when it is
 * dismissed, so the tracker sees paired show and hide events.
 */
package com.oplus.persona.ui.impress.widget.dialog

import android.content.Context
import android.content.DialogInterface
import com.garberex.appcompat.dialog.COUISecurityAlertDialogBuilder
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.trace.ImpressUpdateTracker

object CommonDialogHelper {
    private const val TAG = "CommonDialogHelper"
    fun showDeleteConfirmDialog(
        context: Context,
        block: (whichButton: Int, isCheck: Boolean) -> Unit
    ) {
        ImpressUpdateTracker.getInstance().traceDeleteConfirmCardExposure(true)
        val builder = COUISecurityAlertDialogBuilder(context)
        with(builder) {
            setTitle(R.string.impression_confirm_delete_impress_dialog_title)
            setMessage(R.string.impression_confirm_delete_impress_dialog_content)
            // The checkbox always starts unchecked, so isCheck is true only when the user ticks it
            // during this showing.
            setChecked(false)
            setHasCheckBox(true)
            setCheckBoxString(R.string.impression_dont_remiand_again)
            setShowStatementText(false)
            setNegativeString(R.string.common_cancel)
            setPositiveString(R.string.common_delete)
            // The caller receives the builder's raw whichButton value unchanged, together with the
            // checkbox state at the moment of selection.
            setOnSelectedListener{ whichButton, isCheck -> dispatchCheckResult(block, whichButton, isCheck)}
            setHasMessageMerge(true)
            setBlurBackgroundDrawable(true)
            setOnDismissListener { di -> onDeleteDialogDismissed(di) }
            show()
        }
    }

    private fun dispatchCheckResult(block: (whichButton: Int, isCheck: Boolean) -> Unit,
                                    whichButton: Int, isCheck: Boolean) {
        PsnLog.i(TAG, "whichButton = $whichButton, isCheck = $isCheck")
        block(whichButton, isCheck)
    }

    /**
     * Runs on every dismissal, whether by a button or by cancel, and closes the exposure opened at
     * the start of showDeleteConfirmDialog.
     */
    private fun onDeleteDialogDismissed(di: DialogInterface?) {
        ImpressUpdateTracker.getInstance().traceDeleteConfirmCardExposure(false)
    }
}
