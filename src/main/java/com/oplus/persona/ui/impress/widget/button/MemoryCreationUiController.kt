/*
 * Drives the floating create button and the bottom sheet where a new memory is typed.
 * setupCreationButton must run first: it wires the click and starts collecting the view model's
 * creation state, which calls back into setLoading and dismissBottomSheet. A click opens the sheet
 * only when isAllowCreateMemory allows it, and then builds the toolbar's cancel and save items and
 * the input field, whose hint follows the view model's hint flow. Button visibility comes from the
 * cached memory count and hide flag. release closes the sheet and cancels both collector jobs.
 */
package com.oplus.persona.ui.impress.widget.button

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.garberex.appcompat.edittext.COUICardMultiInputView
import com.garberex.appcompat.floatingactionbutton.COUIFloatingButton
import com.garberex.appcompat.panel.COUIBottomSheetBehavior
import com.garberex.appcompat.panel.COUIBottomSheetDialog
import com.garberex.appcompat.progressbar.COUICompProgressIndicator
import com.garberex.appcompat.toolbar.COUIToolbar
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.log.Logger
import com.oplus.persona.common.utils.SmartToast
import com.oplus.persona.common.utils.UIUtil
import com.oplus.persona.ui.common.BaseActivity
import com.oplus.persona.ui.common.applyDefaultInsets
import com.oplus.persona.ui.common.event.appThrottledClick
import com.oplus.persona.ui.impress.viewmodel.MemoryCreationViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 记忆创建UI控制器
 * 负责管理创建按钮、底部弹窗和相关的UI状态
 */
class MemoryCreationUiController(
    private val creationButton: COUIFloatingButton,
    private val contextOwner: BaseActivity,
    private val viewModel: MemoryCreationViewModel,
    private val isAllowCreateMemory: () -> Boolean,
    private val refreshWhenDisplayDialog: () -> Unit,
) {
    companion object {
        private const val TAG = "ai.engine.business.impress.CreateMemoryController"
    }

    /**
     * Set in showBottomSheet and cleared in dismissBottomSheet; the text watcher's height and
     * length checks run only while it is set.
     */
    private var bottomSheetDialog: COUIBottomSheetDialog? = null
    private var progressIndicator: COUICompProgressIndicator? = null
    private var memoryInputEditText: EditText? = null
    /**
     * Makes sure the line cap is applied once per sheet; setupEditText resets it for each new
     * sheet.
     */
    private var maxLinesReached: Boolean = false
    /**
     * Assigned in setupToolbar. setLoading checks this because creation state is collected from
     * setupCreationButton onward, so it can arrive before any sheet exists.
     */
    private lateinit var cancelItem: MenuItem
    private lateinit var saveItem: MenuItem

    // 本地缓存记忆数量和按钮显示状态
    private var memoryCount: Int = 0
    private var hideCreationButton: Boolean = false
    /**
     * Each job is cancelled before it is relaunched, so at most one collector of each flow runs at
     * a time.
     */
    private var observeJob: Job? = null
    private var hintJob: Job? = null

    /**
     * 初始化创建按钮
     */
    fun setupCreationButton() {
        creationButton.setFloatingButtonClickListener {
            onCreateRequested()
        }
        creationButton.applyDefaultInsets()
        observeCreationState()
    }

    private fun observeCreationState() {
        observeJob?.cancel()
        // The collector lives in the activity's lifecycleScope, so it also stops when the activity
        // is destroyed.
        observeJob = contextOwner.lifecycleScope.launch {
            viewModel.creationStateFlow().collect(CreationStateCollector(this@MemoryCreationUiController))
        }
    }

    /**
     * 释放相关资源
     */
    fun release() {
        memoryInputEditText?.setOnTouchListener(null)
        // This runs onBottomSheetReleased on the view model even when no sheet is open.
        dismissBottomSheet()
        observeJob?.cancel()
        hintJob?.cancel()
    }

    /**
     * 消失底部弹窗
     */
    internal fun dismissBottomSheet() {
        // Dismissing fires the dismiss listener set in showBottomSheet, which marks the sheet
        // hidden in the view model before the field is cleared.
        bottomSheetDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        bottomSheetDialog = null
        viewModel.onBottomSheetReleased()
    }

    /**
     * 显示底部弹窗
     */
    private fun showBottomSheet() {
        // Stops a second tap from stacking a new dialog over the visible one; a dialog that exists
        // but is hidden is simply replaced.
        if (bottomSheetDialog?.isShowing == true) {
            Logger.info(TAG, "bottomSheetDialog is showing, no need to display repeat")
            return
        }
        bottomSheetDialog = COUIBottomSheetDialog(
            contextOwner,
            R.style.CustomerBottomSheetDialog
        )
        bottomSheetDialog?.apply {
            val bottomSheetBehavior = behavior as COUIBottomSheetBehavior<*>
            // The listener only logs and returns false for every drag.
            bottomSheetBehavior.setPanelDragListener {
                Logger.info(TAG, "dialog is dragging")
                false
            }
            setSupportExitBlockingAnimation(true)
            // Taps outside the panel do not dismiss it.
            setCanceledOnTouchOutside(false)
            val layoutView = LayoutInflater.from(contextOwner)
                .inflate(R.layout.dialog_floating_panel, null)
            setContentView(layoutView)
            show()
            setOnDismissListener {
                Logger.info(TAG, "dialog is dismissed")
                // 标记底部弹窗被关闭
                viewModel.setBottomSheetShowing(false)
            }
            // 标记底部弹窗被打开
            viewModel.setBottomSheetShowing(true)
            // The toolbar must be set up before the edit text, because the text watcher writes
            // saveItem, which setupToolbar assigns.
            setupToolbar(layoutView)
            setupEditText(layoutView, true)
            // This is signalled last, after the input field and its hint collector exist.
            viewModel.onBottomSheetShown()
        }
    }

    /**
     * 处理创建请求
     */
    private fun onCreateRequested() {
        // When creation isn't allowed, a toast with the generating tip is shown and no sheet
        // opens; otherwise the refresh callback runs before the sheet is built.
        if (isAllowCreateMemory()) {
            refreshWhenDisplayDialog()
            showBottomSheet()
        } else {
            UIUtil.showToast(contextOwner.getString(R.string.impression_generating_tips))
        }
    }

    /**
     * 设置加载状态
     */
    internal fun setLoading(show: Boolean) {
        Logger.debug(TAG) { "showLoading: $show" }
        // 控制进度条的显示/隐藏
        progressIndicator?.visibility = if (show) View.VISIBLE else View.GONE

        // Only cancelItem is checked here; setupToolbar assigns both items together.
        if (::cancelItem.isInitialized) {
            cancelItem.isEnabled = !show
            saveItem.isEnabled = !show
        } else {
            Logger.warn(TAG) { "cancelItem/saveItem is not initialized!" }
        }
    }

    /**
     * 更新创建按钮显示状态
     */
    private fun updateCreationButtonVisibility() {
        // Hidden whenever the hide flag is set or the count is zero. For example, count 3 with the
        // flag false shows the button, and count 0 hides it whatever the flag is.
        creationButton.visibility = if (hideCreationButton || memoryCount == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * 设置隐藏创建按钮状态
     *
     * @param hide 是否隐藏创建按钮
     */
    fun setHideCreationButton(hide: Boolean) {
        hideCreationButton = hide
        updateCreationButtonVisibility()
    }

    /**
     * 更新记忆数量
     *
     * @param count 记忆数量
     */
    fun setMemoryCount(count: Int) {
        memoryCount = count
        updateCreationButtonVisibility()
    }

    /**
     * Starts at -1, so a first check at exactly 200 counts as crossing up to the limit.
     */
    private var lastTextLength = -1

    /**
     * 设置文本长度限制
     *
     * @param s 当前输入的文本
     */
    private fun updateTextLengthLimit(s: Editable?) {
        val currentLength = s?.length ?: 0
        // The toast fires when the length reaches 200 from below and on every change while it is
        // above 200. For example, 199→200 shows it, a same-length replace at 200 does not, 201
        // always does, and 200→199→200 shows it again.
        if ((currentLength == 200 && lastTextLength < 200) || currentLength > 200) {
            SmartToast.instance.show(contextOwner.getString(R.string.common_text_count_limit_tips))
        }
        lastTextLength = currentLength
    }

    /**
     * 设置输入框和操作按钮相关的逻辑
     *
     * @param bottomSheetLayout 弹出层的布局视图
     * @param isEditable 是否自动获取焦点并弹出键盘
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupEditText(bottomSheetLayout: View, isEditable: Boolean) {
        val memoryInputView: COUICardMultiInputView? =
            bottomSheetLayout.findViewById(R.id.et_input_new_memory)
        // Reset for each new sheet, because the line cap belongs to that sheet's input field.
        maxLinesReached = false

        val memoryInputEditText: EditText? = memoryInputView?.editText
        if (memoryInputView != null && memoryInputEditText != null) {
            // 设置输入框的点击事件监听器
            memoryInputEditText.setOnClickListener {
                Logger.info(TAG, "memoryInputEditText is click")
            }
            val lineHeight = memoryInputEditText.lineHeight
            // While a finger is down, the parent is kept from intercepting the touch, so a drag
            // inside the field stays with the field instead of going to the panel; ACTION_UP hands
            // control back.
            memoryInputEditText.setOnTouchListener { _, event ->
                // 阻止父布局拦截触摸事件，抬起时恢复
                memoryInputEditText.parent.requestDisallowInterceptTouchEvent(true)
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    memoryInputEditText.parent.requestDisallowInterceptTouchEvent(false)
                }
                // 返回 false 表示不消耗事件，事件继续向下传递给 EditText 进行光标定位等操作
                false
            }
            // 添加输入框的文本变化监听器
            memoryInputEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                // saveItem is enabled only for non-empty text, and whitespace counts as content.
                override fun afterTextChanged(s: Editable?) {
                    // 弹窗高度接近最大高度时固定输入框行数
                    bottomSheetDialog?.apply {
                        // Once the dialog is within one text line of its max height, the current
                        // line count becomes the cap, so the field stops adding lines. For
                        // example, with lineHeight 60, height 1180 and max 1200, the difference of
                        // 20 is under 60, so the cap applies.
                        if (abs(dialogHeight - dialogMaxHeight) < lineHeight && !maxLinesReached) {
                            memoryInputEditText.maxLines = memoryInputEditText.lineCount
                            maxLinesReached = true
                        }
                        // The length check runs only while a dialog is held.
                        updateTextLengthLimit(s)
                    }
                    // 根据输入内容是否为空设置保存按钮的可用状态
                    saveItem.isEnabled = s != null && s.isNotEmpty()
                }
            })

            // showBottomSheet passes true, so the field takes focus and the keyboard is forced
            // visible with the dialog.
            if (isEditable) {
                memoryInputEditText.let {
                    it.isFocusable = true
                    it.requestFocus()
                    bottomSheetDialog?.window?.setSoftInputMode(
                        WindowManager
                            .LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    )
                }
            }
        }
        // Stored even when null, so the save action and release work on the field of the latest
        // sheet.
        this.memoryInputEditText = memoryInputEditText

        // Looked up again for every sheet, so setLoading targets the current sheet's progress bar.
        this.progressIndicator =
            bottomSheetLayout.findViewById(R.id.create_memory_check_progress)
        //配置行间距
        memoryInputView!!.editText.setLineSpacing(
            bottomSheetLayout.resources.getDimension(R.dimen.impress_create_memory_line_spacing),
            1.0f
        )
        //排除顶部多余行间距
        memoryInputView.editText.includeFontPadding = false

        // 监听输入框 Hint 的变化
        hintJob?.cancel()
        // Blank hints from the flow are ignored by InputHintCollector, so the field keeps its
        // previous hint.
        hintJob = contextOwner.lifecycleScope.launch {
            // This collector lives in the activity's scope, not the panel's. A new one starts for
            // each panel shown and replaces the previous one.
            viewModel.inputHintFlow().collect(
                InputHintCollector(memoryInputView),
            )
        }
    }

    /**
     * 设置底层弹窗的工具栏
     *
     * @param bottomSheetLayout 弹出层的布局视图
     */
    private fun setupToolbar(bottomSheetLayout: View) {
        // If the toolbar isn't found, cancelItem and saveItem stay unassigned and setLoading only
        // logs a warning.
        val toolbar: COUIToolbar? = bottomSheetLayout.findViewById(R.id.toolbar_bottom_sheet)
        toolbar?.apply {
            setIsTitleCenterStyle(true)
            inflateMenu(R.menu.menu_first_panel_editable)
            // Cancel notifies the view model first and then dismisses the dialog; the dismiss
            // listener then marks the sheet hidden.
            cancelItem = menu.findItem(R.id.menu_cancel).apply {
                isEnabled = true
                appThrottledClick {
                    viewModel.cancelCreation()
                    bottomSheetDialog?.dismiss()
                    true
                }
            }
            // Save starts disabled until text is typed. It reads the text at click time and passes
            // it to createMemory, after which the creation state drives loading and, on success,
            // dismissal.
            saveItem = menu.findItem(R.id.menu_save).apply {
                isEnabled = false
                appThrottledClick {
                    val inputContent = memoryInputEditText?.text.toString()
                    Logger.debug(TAG) { "input content is $inputContent" }
                    viewModel.createMemory(inputContent)
                    true
                }
            }
        }
    }
}
