/*
 * Presents a bottom-sheet panel where the user types a new impression, restoring any draft held by
 * the activity-scoped MemoryCreationViewModel and mirroring each edit back into it. initView
 * inflates the layout, wires the toolbar and input views and locks the sheet in place; onShow then
 * tints the panel, focuses the field after 300 ms and pads it for gesture navigation. A text
 * watcher warns at the 200-character limit, toggles both commit buttons and stores the text.
 * Committing runs submitImpress's checks and, only when they pass, disables interaction, starts
 * the view model's state timer and replaces this panel with ImpressCreationProgressFragment.
 */
package com.oplus.persona.ui.impress.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.text.BidiFormatter
import androidx.core.text.TextDirectionHeuristicsCompat
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.garberex.appcompat.baseview.util.SystemBarUtil
import com.garberex.appcompat.contextutil.COUIContextUtil
import com.garberex.appcompat.edittext.COUIEditText
import com.garberex.appcompat.panel.COUIBottomSheetDialog
import com.garberex.appcompat.panel.COUIBottomSheetDialogFragment
import com.garberex.appcompat.panel.COUIPanelFragment
import com.garberex.appcompat.tintimageview.COUITintImageView
import com.garberex.appcompat.toolbar.COUIToolbar
import com.oplus.persona.aiengine.R
import com.oplus.persona.business.engine.impress.data.constant.ContentValidator
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.ui.ClickThrottle
import com.oplus.persona.common.utils.NetworkUtil
import com.oplus.persona.common.utils.SmartToast
import com.oplus.persona.ui.common.event.setDebounceClickListener
import com.oplus.persona.ui.impress.trace.AIImpressDataTracker
import com.oplus.persona.ui.impress.viewmodel.MemoryCreationViewModel
import com.oplus.persona.ui.impress.widget.view.ImpressInputView
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImpressCreationFragment : COUIPanelFragment() {

    companion object {
        private const val TAG = "ai.engine.business.impress.ImpressCreationFragment"
    }

    /**
     * Scoped to the host activity, so the draft text, hint flow and interactive flag are shared
     * beyond this fragment instance.
     */
    private val memoryCreationViewModel: MemoryCreationViewModel by activityViewModels()

    // 记录上一次输入变化时的字符数，初始化为 -1
    private var lastTriggerCount = -1

    /**
     * These view references are filled only in bindViews; if initView finds no activity nothing is
     * inflated and every use below is skipped through the null checks.
     */
    private var impressInputEditText: COUIEditText? = null
    private var inputView: ImpressInputView? = null
    private var commitSinglelineImageView: COUITintImageView? = null
    private var commitMultilineImageView: COUITintImageView? = null

    /**
     * Assigned only when the inflated layout contains the toolbar; reading it before initToolbar
     * has done so throws.
     */
    private lateinit var cancelItem: MenuItem

    override fun initView(panelView: View?) {
        super.initView(panelView)
        PsnLog.debug(TAG, "initView")

        toolbar.visibility = View.GONE

        // Inflated without a parent and attached to contentView two lines below, after the
        // toolbar, views and sheet settings have been prepared.
        val container = activity?.let { LayoutInflater.from(it).inflate(R.layout.fragment_impress_create, null, false) }
            ?.also {
                initToolbar(it)
                bindViews(it)
            }
        configureBottomSheet()
        (contentView as? ViewGroup)?.addView(container)

        dragView.visibility = View.INVISIBLE

        // Marks the flow as interactive while editing; commitImpress switches this off once a
        // submission is accepted.
        memoryCreationViewModel.setInteractive(true)
    }

    private fun adjustInputBottomForGestureNav(inputView: View) {
        PsnLog.debug(TAG, "adjustInputBottomForGestureNav")
        val context = requireContext()
        // Only gesture navigation gets the extra bottom padding; with button navigation the
        // existing padding is left unchanged.
        if (!SystemBarUtil.isGestureNavigation(context)) return

        val insets = ViewCompat.getRootWindowInsets(inputView)
        val navigationInsets = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())
        // Missing root insets, for example before the view is attached, give a bottom padding of
        // 0.
        val bottomSpace = navigationInsets?.bottom ?: 0

        inputView.setPadding(
            inputView.paddingLeft,
            inputView.paddingTop,
            inputView.paddingRight,
            bottomSpace
        )
    }

    /**
     * 检查输入长度，满200和超过200时通过 SmartToast 弹出警告
     */
    private fun checkTextLimit(s: Editable?) {
        // Example: going from 199 to 200 characters is "just reached" and shows the tip; 200 to
        // 201 and every later change above 200 count as exceeded; deleting from 201 back to 200
        // shows nothing, because the previous count was not below 200.
        val currentCount = s?.length ?: 0
        val isJustReached = (currentCount == 200 && lastTriggerCount < 200)
        val isExceeded = (currentCount > 200)

        if (isJustReached || isExceeded) {
            // 如果确实需要提示，并且 Context 有效
            context?.let {
                SmartToast.instance.show(
                    it.applicationContext.getString(R.string.common_text_count_limit_tips)
                )
            }
        }

        // 更新 lastTriggerCount 记录
        lastTriggerCount = currentCount
    }
    private fun dismissPanel() {
        val genericFragment = parentFragment as? COUIBottomSheetDialogFragment
        genericFragment?.dismiss()
    }
    /**
     * Runs each time the panel is shown, restyling the dialog background and reopening the
     * keyboard.
     */
    override fun onShow(isShowOnFirstPanel: Boolean?) {
        super.onShow(isShowOnFirstPanel)
        val genericFragment = parentFragment as? COUIBottomSheetDialogFragment
        val dialog = genericFragment?.dialog as? COUIBottomSheetDialog
        dialog?.setPanelBackgroundTintColor(
            COUIContextUtil.getAttrColor(context, com.support.appcompat.R.attr.couiColorBackgroundElevatedWithCard)
        )
        // The 300 ms delay defers focusing and showing the soft keyboard until after the panel
        // appears.
        impressInputEditText?.postDelayed({
            focusAndShowSoftInput()
        }, 300)

        // Pads the whole panel content, not just the edit field, by the navigation bar height.
        adjustInputBottomForGestureNav(contentView)
    }

    /**
     * Also drops any touch listener set on the field.
     */
    fun clearInputFocus() {
        impressInputEditText?.clearFocus()
        impressInputEditText?.setOnTouchListener(null)
    }
    private fun initToolbar(container: View) {
        val toolbar = container.findViewById<COUIToolbar>(R.id.toolbar_bottom_sheet)
        toolbar?.let {
            it.setIsTitleCenterStyle(true)
            it.title = getString(R.string.add_message)
            it.inflateMenu(R.menu.menu_first_panel_editable)
            // The close item notifies the view model first, then dismisses the hosting bottom
            // sheet; returning true marks the click as handled.
            cancelItem = it.menu.findItem(R.id.menu_close)
            cancelItem.setDebounceClickListener {
                memoryCreationViewModel.handleCancel()

                dismissPanel()

                true
            }
        }
    }
    /**
     * Makes the sheet fixed and expanded: back press, outside taps, dragging and pulling up cannot
     * close or move it, so the panel closes only through the close item or the commit flow.
     */
    private fun configureBottomSheet() {
        val genericFragment = parentFragment as? COUIBottomSheetDialogFragment
        val dialog = genericFragment?.dialog as? COUIBottomSheetDialog
        dialog?.run {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setGlobalDrag(false)
            setIsInWindowFloatingMode(false)
            setIsHandlePanel(false)
            setSkipCollapsed(true)
            setFirstShowCollapsed(false)
            setCanPullUp(false)
            setDraggable(false)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews(container: View) {
        commitSinglelineImageView = container.findViewById(R.id.iv_commit_single_line)
        commitMultilineImageView = container.findViewById(R.id.iv_commit_multiline)

        inputView = container.findViewById(R.id.et_input_new_memory)
        // The commit buttons are looked up above so that setCommitButtonsEnabled can update them
        // while the saved draft is restored here.
        impressInputEditText = inputView?.editText?.apply {
            val savedText = memoryCreationViewModel.inputText
            PsnLog.debug(TAG, "savedInputText isEmpty: ${savedText.isEmpty()}")

            if (savedText.isNotEmpty()) {
                setCommitButtonsEnabled(true)
                // 同步状态：如果页面重建带入了已保存的文本，初始化计数
                lastTriggerCount = savedText.length
                setText(savedText)
                setSelection(savedText.length)
            } else {
                setCommitButtonsEnabled(false)
            }

            // The watcher is added after the restored setText, so restoring a draft triggers
            // neither the limit toast nor a write back to the view model.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    checkTextLimit(s)
                    if (!s.isNullOrEmpty()) {
                        setCommitButtonsEnabled(true)
                    } else {
                        setCommitButtonsEnabled(false)
                    }
                    // Only the first 200 characters are stored in the view model, even though the
                    // field itself may hold more.
                    val currentText = s?.toString()?.take(200) ?: ""

                    memoryCreationViewModel.setInputText(currentText)
                }
            })
        }

        inputView?.editText?.setLineSpacing(
            container.resources.getDimension(R.dimen.impress_create_memory_line_spacing),
            1.0f
        )

        inputView?.editText?.includeFontPadding = false

        lifecycleScope.launch {
            // Collected for the fragment's lifecycle scope; blank or null values are ignored, so
            // the previous hint stays in place.
            memoryCreationViewModel.inputTextFlow.collect { hint ->
                if (!hint.isNullOrBlank()) {
                    inputView?.setHint(hint.wrapTextForLocale())
                }
            }
        }

        // Both the single-line and multiline commit buttons run the same commit path.
        commitSinglelineImageView?.setOnClickListener { commitImpress() }

        commitSinglelineImageView?.run {
            expandTouchAreaOnLayout()
        }

        commitMultilineImageView?.setOnClickListener { commitImpress() }

        commitMultilineImageView?.run {
            expandTouchAreaOnLayout()
        }

    }


    private fun commitImpress() {
        // Rapid repeated taps are dropped before any text is read or validated.
        if (ClickThrottle.isThrottled()) return

        PsnLog.debug(TAG, "commit impress")

        // The text is read before the keyboard is hidden and before submitImpress clears the
        // field.
        val inputContent = impressInputEditText?.text.toString()
        hideKeyboard(impressInputEditText)

        // A false result leaves this panel in place with interaction still enabled; the error is
        // reported through the view model instead.
        if (submitImpress(inputContent)) {
            memoryCreationViewModel.setInteractive(false)

            memoryCreationViewModel.startCreateStateTimer()

            val progressFragment = ImpressCreationProgressFragment.newInstance(inputContent, true)
            val genericFragment = parentFragment as? COUIBottomSheetDialogFragment
            genericFragment?.replacePanelFragment(progressFragment)
        }
    }

    private fun submitImpress(contentX: String): Boolean {
        val content = contentX
         PsnLog.debugLazy(TAG) {"input content is $content"}
        // One request id ties the finish-click report to any error state or list update for this
        // submission.
        val dbRequestId = UUID.randomUUID().toString()
        AIImpressDataTracker.instance.reportInputFinishClick(dbRequestId)
        // Whitespace-only input counts as empty; the field is cleared, which through the watcher
        // disables the commit buttons and empties the stored text.
        if (content.trim().isEmpty()) {
            PsnLog.debug(TAG, "content is empty")
            context?.let {
                lifecycleScope.launch {
                    memoryCreationViewModel.setErrorStateWhenSubmitCreateContent(R.string.common_input_empty_tips, dbRequestId)
                }
            }
            impressInputEditText?.setText("")
            return false
        }
        // Checked before content validation, so an offline user sees the network tip even for text
        // that would be rejected.
        if (!NetworkUtil.isNetworkAvailable(AppContextHolder.get())) {
            PsnLog.debug(TAG, "network is not available")
            lifecycleScope.launch {
                memoryCreationViewModel.setErrorStateWhenSubmitCreateContent(R.string.common_network_no_tips, dbRequestId)
            }
            return false
        }
        // Rejected content is cleared from the view model but stays visible in the field.
        if (!ContentValidator.isValidContent(content.trim())) {
            PsnLog.debug(TAG, "content is not available")
            lifecycleScope.launch {
                memoryCreationViewModel.setErrorStateWhenSubmitCreateContent(R.string.impression_invalid_info_tips, dbRequestId)
            }
            memoryCreationViewModel.setInputText("")
            return false
        }

        // Clearing the field fires the watcher, which sets the view model's input text to empty
        // before the full content is saved below.
        inputView?.editText?.setText("")
        memoryCreationViewModel.saveInputText(content)

        memoryCreationViewModel.saveSubmittedContent(content)
        memoryCreationViewModel.setRequestId(dbRequestId)
        memoryCreationViewModel.handleList(true,dbRequestId)



        // After a 200 ms delay, the save runs on the main thread with a second, separate request
        // id, then the stored input text is emptied again.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            val saveRequestId = UUID.randomUUID().toString()
            memoryCreationViewModel.handleSave(content,saveRequestId)
            memoryCreationViewModel.setInputText("")
        }

        return true

    }
    fun hideKeyboard(editText: View?) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // The keyboard is hidden only when the input method is active and a view, and with it a
        // window token, is supplied.
        imm?.takeIf { it.isActive }?.let {
            if (editText != null) {
                it.hideSoftInputFromWindow(editText.windowToken, 0)
            }
        }
    }
    /**
     * Uses the input method service from the sheet's activity; if the parent is not a bottom-sheet
     * fragment, focus is still requested but no keyboard is requested.
     */
    private fun focusAndShowSoftInput() {
        impressInputEditText?.isFocusable = true
        impressInputEditText?.requestFocus()
        val sheet = parentFragment as? COUIBottomSheetDialogFragment
        val imm = sheet?.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(impressInputEditText, 0)
    }

    private fun String.wrapTextForLocale(): String {
        val ctx = context ?: return ""
        if (this.isBlank()) return this
        val direction = TextUtilsCompat.getLayoutDirectionFromLocale(
            ctx.resources.configuration.locales.get(0)
        )
        // A layout direction of 1 is right-to-left, which sets the formatter's RTL context; the
        // hint is wrapped so its own first strong character fixes its direction, defaulting to
        // left-to-right.
        return BidiFormatter
            .getInstance(direction == 1)
            .unicodeWrap(this, TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR)
    }
    /**
     * Enabled state and icon always change together so both buttons look and behave alike.
     */
    private fun setCommitButtonsEnabled(enable: Boolean) {
        if (enable) {
            commitSinglelineImageView?.isEnabled = true
            commitSinglelineImageView?.setImageResource(R.drawable.icon_commit_enable)
            commitMultilineImageView?.isEnabled = true
            commitMultilineImageView?.setImageResource(R.drawable.icon_commit_enable)
        } else {
            commitSinglelineImageView?.isEnabled = false
            commitSinglelineImageView?.setImageResource(R.drawable.icon_commit_disable)
            commitMultilineImageView?.isEnabled = false
            commitMultilineImageView?.setImageResource(R.drawable.icon_commit_disable)
        }
    }

    // 通过父视图的 TouchDelegate 向四周扩大点击区域
    fun View.expandTouchAreaOnLayout() {
        val parentView = parent as? View ?: return
        // The margin is 24 dp in pixels; at a density of 3.0 that is 72 px on each side.
        val extra = (24 * this@ImpressCreationFragment.resources.displayMetrics.density).toInt()
        // Posted to the parent so that the hit rectangle is read after layout, when the button has
        // real bounds; the enlarged rectangle then forwards touches to this view.
        parentView.post {
            val rect = Rect()
            getHitRect(rect)
            rect.top -= extra
            rect.bottom += extra
            rect.left -= extra
            rect.right += extra
            parentView.touchDelegate = TouchDelegate(rect, this)
        }
    }
}
