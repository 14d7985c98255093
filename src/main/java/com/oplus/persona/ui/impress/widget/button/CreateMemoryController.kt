/*
 * Controls the floating "create memory" button and the bottom-sheet dialog it opens. A click first
 * checks the supplied isAllowCreateMemory predicate. If creation is allowed, it runs
 * refreshWhenDisplayDialog and shows a COUIBottomSheetDialogFragment that hosts a new
 * ImpressCreationFragment; otherwise it shows a toast. Both fragments are held only through weak
 * references, which dismissDialog and release clear. Button visibility follows two inputs pushed
 * in by the owner, the editing flag and the memory count.
 */
package com.oplus.persona.ui.impress.widget.button

import android.view.View
import com.garberex.appcompat.floatingactionbutton.COUIFloatingButton
import com.garberex.appcompat.panel.COUIBottomSheetDialogFragment
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.UIUtil
import com.oplus.persona.ui.common.BaseActivity
import com.oplus.persona.ui.common.applyDefaultInsets
import com.oplus.persona.ui.impress.fragment.ImpressCreationFragment
import com.oplus.persona.ui.impress.trace.AIImpressDataTracker
import com.oplus.persona.ui.impress.viewmodel.MemoryCreationViewModel
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job

class CreateMemoryController(
    private val creationButton: COUIFloatingButton,
    private val contextOwner: BaseActivity,
    private val viewModel: MemoryCreationViewModel,
    private val isAllowCreateMemory: () -> Boolean,
    private val refreshWhenDisplayDialog: () -> Unit
) {

    companion object {
        private const val TAG = "ai.engine.business.impress.CreateMemoryController"
    }

    /**
     * Last count passed to setMemorySize; a count of zero hides the button.
     */
    private var memorySize: Int = 0

    private var editing: Boolean = false

    private var job: Job? = null

    /**
     * Weak, so the controller does not keep a dismissed dialog alive; the getter returns null once
     * the reference is cleared or collected.
     */
    private var bottomSheetDialogRef: WeakReference<COUIBottomSheetDialogFragment?>? = null
    val bottomSheetDialogFragment
        get() = bottomSheetDialogRef?.get()

    private var creationFragmentRef: WeakReference<ImpressCreationFragment?>? = null
    val creationFragment: ImpressCreationFragment?
        get() = creationFragmentRef?.get()

    /**
     * Call once after construction. Every click tries to open the dialog and also reports the
     * click, even when creation is refused.
     */
    fun bindButton() {
        creationButton.setFloatingButtonClickListener {
            createMemory()
            AIImpressDataTracker.instance.reportAddInfoClick()
        }
        creationButton.applyDefaultInsets()
    }

    /**
     * Clears input focus before the dialog is dismissed, because dismissDialog drops the
     * creationFragment reference that this step needs.
     */
    fun release() {
        creationFragment?.clearInputFocus()
        dismissDialog()
        job?.cancel()
    }

    /**
     * Uses dismissAllowingStateLoss so that dismissing after the activity has saved its state does
     * not throw. The references are cleared even when the dialog was not added.
     */
    fun dismissDialog() {
        bottomSheetDialogFragment?.let {
            if (it.isAdded) {
                it.dismissAllowingStateLoss()
            }
        }
        setBottomSheetDialogFragment(null)
        setCreationFragment(null)
    }

    fun setBottomSheetDialogFragment(fragment: COUIBottomSheetDialogFragment?) {
        bottomSheetDialogRef = if (fragment == null) null else WeakReference(fragment)
    }

    fun setCreationFragment(fragment: ImpressCreationFragment?) {
        creationFragmentRef = if (fragment == null) null else WeakReference(fragment)
    }


    private fun showBottomSheetDialog() {
        PsnLog.i(TAG, "showBottomSheetDialog")
        // Repeated taps while the sheet is attached do nothing, so dialogs never stack.
        if (bottomSheetDialogFragment?.isAdded == true) return
        // Otherwise a still-referenced sheet that is not added is dismissed before a new one
        // replaces it.
        bottomSheetDialogFragment?.dismiss()
        val creationFragment = ImpressCreationFragment()
        setCreationFragment(creationFragment)
        val bottomSheetDialogFragment = COUIBottomSheetDialogFragment()
        // Reads back through the weak reference set just above; the local variable still holds the
        // fragment strongly, so it cannot be collected in between.
        bottomSheetDialogFragment.setMainPanelFragment(this.creationFragment)
        bottomSheetDialogFragment.setSupportExitBlockingAnimation(true)
        bottomSheetDialogFragment.setIsShowInMaxHeight(true)
        bottomSheetDialogFragment.setOnDismissListener { logDismiss() }
        bottomSheetDialogFragment.show(
            contextOwner.supportFragmentManager,
            "MemoryCreationUiController")
        // The reference is stored only after show() has been called.
        setBottomSheetDialogFragment(bottomSheetDialogFragment)
    }

    private fun logDismiss() {
        PsnLog.d(TAG, "dismiss bottomSheetDialogFragment")
    }

    fun createMemory() {
        if (isAllowCreateMemory.invoke()) {
            refreshWhenDisplayDialog()
            showBottomSheetDialog()
        } else {
            UIUtil.showToast(contextOwner.getString(R.string.impression_generating_tips))
        }
    }

    /**
     * For example, editing = false with memorySize = 3 makes the button VISIBLE, while editing =
     * true or memorySize = 0 makes it GONE.
     */
    fun updateCreationButtonVisibility() {
        PsnLog.d(TAG, "updateCreationButtonVisibility editState:$editing memorySize:$memorySize")
        if (!editing && memorySize != 0) {
            creationButton.visibility = View.VISIBLE
        } else {
            creationButton.visibility = View.GONE
        }
    }

    fun setEditing(editing: Boolean) {
        PsnLog.d(TAG, "updateEditState isEdit:$editing")
        this.editing = editing
        updateCreationButtonVisibility()
    }

    fun setMemorySize(size: Int) {
        PsnLog.d(TAG, "updateMemorySize size:$size")
        memorySize = size
        updateCreationButtonVisibility()
    }
}
