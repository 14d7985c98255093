/*
 * Shows the progress and the outcome of turning submitted text into impressions, inside a
 * bottom-sheet panel. initView reads the submitted text from the arguments, inflates its own
 * layout into the panel's content view and locks the parent dialog. It then observes
 * MemoryCreationViewModel.createState, and every emission goes through renderState, which switches
 * the progress animation, error tip, close tip, action button and result container on or off. The
 * toolbar close item and the action button both branch on the current createState value: they
 * retry, return to the first panel, or clean up and dismiss. On success the results are put into
 * ImpressCreationResultViewModel and a child ImpressResultFragment is attached under the tag
 * "impress_result".
 */
package com.oplus.persona.ui.impress.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.activityViewModels
import com.airbnb.lottie.LottieAnimationView
import com.garberex.appcompat.button.COUIButton
import com.garberex.appcompat.contextutil.COUIContextUtil
import com.garberex.appcompat.panel.COUIBottomSheetDialog
import com.garberex.appcompat.panel.COUIBottomSheetDialogFragment
import com.garberex.appcompat.panel.COUIPanelFragment
import com.garberex.appcompat.textview.COUITextView
import com.garberex.appcompat.toolbar.COUIToolbar
import com.oplus.persona.aiengine.R
import com.oplus.persona.business.engine.impress.processor.request.RequestType
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.ui.ClickThrottle
import com.oplus.persona.common.utils.NetworkUtil
import com.oplus.persona.ui.common.BaseActivity
import com.oplus.persona.ui.common.event.setDebounceClickListener
import com.oplus.persona.ui.impress.trace.AIImpressDataTracker
import com.oplus.persona.ui.impress.viewmodel.AIImpressViewModel
import com.oplus.persona.ui.impress.viewmodel.ImpressCreationResultViewModel
import com.oplus.persona.ui.impress.viewmodel.MemoryCreationViewModel
import com.oplus.persona.ui.impress.viewmodel.data.CreateState
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultItem
import com.support.appcompat.R.attr
import java.util.UUID

class ImpressCreationProgressFragment : COUIPanelFragment() {

    /**
     * All three view models are activity-scoped, so they are shared with the other fragments of
     * the same activity rather than owned by this panel.
     */
    private val memoryCreationViewModel: MemoryCreationViewModel by activityViewModels()
    val aiImpressViewModel: AIImpressViewModel by activityViewModels()
    internal val creationResultViewModel: ImpressCreationResultViewModel by activityViewModels()

    private lateinit var tvCommitContent: COUITextView
    private lateinit var tvCommitState: COUITextView
    private lateinit var tvErrorTip: COUITextView
    private lateinit var processView: LottieAnimationView
    private lateinit var tvClosePageTip: COUITextView
    private lateinit var btn: COUIButton
    private lateinit var divider: View
    private lateinit var fragmentContainer: FragmentContainerView

    /**
     * Empty when the argument is missing; it is displayed in tvCommitContent and resubmitted by
     * the connection-error retry in setupButtonListener.
     */
    private var commitContent: String = ""
    /**
     * Defaults to true when the argument or the arguments bundle is absent.
     */
    private var isFromImpressCreation: Boolean = false

    /**
     * Does nothing when the parent is not a COUIBottomSheetDialogFragment.
     */
    private fun dismissParentSheet() {
        (parentFragment as? COUIBottomSheetDialogFragment)?.dismiss()
    }

    /**
     * With cancel, outside-touch cancel, dragging and pull-up all off, the user leaves through the
     * toolbar close item or the action button rather than through back press, outside touch or a
     * swipe.
     */
    private fun configureDialog() {
        val sheetDialog = (parentFragment as? COUIBottomSheetDialogFragment)?.dialog as? COUIBottomSheetDialog
        sheetDialog?.apply {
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

    private fun setupToolbar(view: View) {
        val titleBar: COUIToolbar? = view.findViewById(R.id.toolbar_creation_progress)
        titleBar?.apply {
            setIsTitleCenterStyle(true)
            title = getString(R.string.add_message)
            inflateMenu(R.menu.menu_first_panel_editable)
            val closeMenuItem = menu.findItem(R.id.menu_close)
            closeMenuItem.isEnabled = true
            // handleCancel runs for every state; finished states (error or success) then clear the
            // saved input, mark new memories read and clear the tip, while setup, creating or a
            // null state sets the dismiss status and the creating tip instead.
            closeMenuItem.setDebounceClickListener {
                // Captured before handleCancel so that the branch below sees the state as it was
                // at click time.
                val state = memoryCreationViewModel.createState.value
                PsnLog.debug(TAG, "menu_close state:$state ")
                memoryCreationViewModel.handleCancel()
                when (state?.stateCode) {
                    STATE_CREATE_ERROR, STATE_CREATE_SUCCESS -> {
                        memoryCreationViewModel.saveInputText("")
                        aiImpressViewModel.markNewMemoriesRead()
                        aiImpressViewModel.clearImpressTip()
                    }
                    else -> {
                        aiImpressViewModel.setDismissDialogStatus(true)
                        aiImpressViewModel.setCreatingTip(true)
                    }
                }
                dismissParentSheet()
                // This true is the result value of the click lambda.
                true
            }
        }
    }

    /**
     * Codes outside the four handled ones leave every view as it was. Example: an error state
     * whose data is 3000002 gets the network-failure text and a "try again" button, plus the snack
     * bar when no network is available.
     */
    fun renderState(state: CreateState) {
        when (state.stateCode) {
            STATE_SETUP, STATE_CREATING -> {
                tvCommitState.text = getStateTip(state.stateCode)
                processView.visibility = View.VISIBLE
                tvErrorTip.visibility = View.GONE
                btn.visibility = View.GONE
                tvClosePageTip.visibility = View.VISIBLE
                fragmentContainer.visibility = View.GONE
            }

            STATE_CREATE_SUCCESS -> {
                // Unchecked cast; the element type is not verified here, so success data must
                // really hold ImpressResultItem values.
                showAnalysisSuccess(state.data as List<ImpressResultItem>)
            }

            STATE_CREATE_ERROR -> {
                // Error states must carry an Int; any other data type throws ClassCastException
                // here.
                val errorType = state.data as Int
                val tipTextPair = getErrorTips(errorType)
                val stateTip = getStateTip(state.stateCode)
                showAnalysisError(stateTip, tipTextPair.first, tipTextPair.second)
                // ERROR_TYPE_NETWORK_FAIL shares the same texts but does not trigger the network
                // snack bar; only the connection error does.
                if (errorType == ERROR_TYPE_CONNECTION) {
                    showNetworkDialog()
                }
            }
        }
    }

    /**
     * Must run before renderState, setupButtonListener or showNetworkDialog, because every field
     * it sets is lateinit and throws UninitializedPropertyAccessException if read before
     * assignment.
     */
    fun bindViews(view: View) {
        tvCommitContent = view.findViewById(R.id.tv_commit_content)
        tvCommitState = view.findViewById(R.id.tv_commit_state)
        tvErrorTip = view.findViewById(R.id.tv_error_tip)
        processView = view.findViewById(R.id.progress_view)
        tvClosePageTip = view.findViewById(R.id.tv_close_page_tip)
        btn = view.findViewById(R.id.btn)
        divider = view.findViewById(R.id.divider)
        fragmentContainer = view.findViewById(R.id.fragment_container)
    }

    override fun initView(panelView: View?) {
        super.initView(panelView)
        PsnLog.debug(TAG, "initView")
        commitContent = arguments?.getString(KEY_COMMIT_CONTENT) ?: ""
        // Falls back to true both when the key is missing and when arguments is null.
        isFromImpressCreation = arguments?.getBoolean(KEY_IS_FROM_IMPRESS_CREATION, true) ?: true
        PsnLog.debug(TAG, "isFromImpressCreation:$isFromImpressCreation")
        // The panel's built-in toolbar is hidden because the inflated layout carries its own
        // toolbar, which is set up in setupToolbar.
        getToolbar().visibility = View.GONE
        // Inflated with no parent and attached to the panel content view further down; it is null
        // when the fragment has no activity.
        val view = activity?.let { LayoutInflater.from(it).inflate(R.layout.fragment_impress_create_progress, null, false) }
        view?.let {
            bindViews(it)
            tvCommitContent.text = commitContent
            setupToolbar(it)
            setupButtonListener()
        }
        // Registered after the views are bound, so the first state delivered can already be
        // rendered.
        observeCreateStatus()
        configureDialog()
        (getContentView() as? ViewGroup)?.addView(view)
        // The drag handle is hidden to match setDraggable(false) in configureDialog.
        getDragView().visibility = View.INVISIBLE
        // Resets the flag that the close handler sets to true when the panel is closed
        // mid-creation.
        aiImpressViewModel.setDismissDialogStatus(false)
    }

    /**
     * Returns (description, button text) for an error code. Unknown codes, or a detached fragment
     * with no context, give empty strings. Example: 3000901 gives the invalid-info tip and the
     * re-add button text.
     */
    fun getErrorTips(errorType: Int): Pair<String, String> {
        return when (errorType) {
            ERROR_TYPE_INVALID_INFO -> {
                val desc = context?.getString(R.string.impression_invalid_info_tips) ?: ""
                val btnText = context?.getString(R.string.common_readd) ?: ""
                (desc to btnText)
            }
            ERROR_TYPE_ILLEGAL_CONTENT -> {
                val desc = context?.getString(R.string.impression_illegal_content_tips) ?: ""
                val btnText = context?.getString(R.string.common_readd) ?: ""
                (desc to btnText)
            }
            ERROR_TYPE_NO_IMPRESSION -> {
                val desc = context?.getString(R.string.impress_no_impression_tips) ?: ""
                val btnText = context?.getString(R.string.common_readd) ?: ""
                (desc to btnText)
            }
            ERROR_TYPE_NETWORK_FAIL -> {
                val desc = context?.getString(R.string.common_network_fail_tips) ?: ""
                val btnText = context?.getString(R.string.common_try_again) ?: ""
                (desc to btnText)
            }
            ERROR_TYPE_CONNECTION -> {
                val desc = context?.getString(R.string.common_network_fail_tips) ?: ""
                val btnText = context?.getString(R.string.common_try_again) ?: ""
                (desc to btnText)
            }
            else -> ("" to "")
        }
    }

    /**
     * The four handled codes map to fixed strings; any other code, or a null context, yields "".
     */
    fun getStateTip(stateCode: Int): String {
        return when (stateCode) {
            STATE_SETUP -> context?.getString(R.string.unstand_info)
            STATE_CREATING -> context?.getString(R.string.compare_history)
            STATE_CREATE_SUCCESS -> context?.getString(R.string.analysis_success)
            STATE_CREATE_ERROR -> context?.getString(R.string.analysis_completed)
            else -> ""
        }?:""
    }

    fun observeCreateStatus() {
        // The observer is bound to the view lifecycle, so updates stop when the panel's view is
        // destroyed.
        memoryCreationViewModel.createState.observe(viewLifecycleOwner) { state ->
            PsnLog.debug(TAG, "createStatus change state:$state ")
            // A null emission throws here because of the non-null assertion.
            renderState(state!!)
        }
        memoryCreationViewModel.startBehaviorObserve()
    }

    /**
     * Tints the panel background with the elevated-card colour each time the panel is shown.
     */
    override fun onShow(isShowOnFirstPanel: Boolean?) {
        super.onShow(isShowOnFirstPanel)
        PsnLog.debug(TAG, "onShow")
        val bottomSheetDialog = (parentFragment as? COUIBottomSheetDialogFragment)?.dialog as? COUIBottomSheetDialog
        bottomSheetDialog?.setPanelBackgroundTintColor(COUIContextUtil.getAttrColor(context, attr.couiColorBackgroundElevatedWithCard))
    }

    fun setupButtonListener() {
        btn.setOnClickListener {
            // Repeated taps inside the throttle window are dropped before any state is read.
            if (ClickThrottle.isThrottled()) return@setOnClickListener

            val state = memoryCreationViewModel.createState.value
            if (state?.stateCode == STATE_CREATE_ERROR) {
                // Connection-error retry. If a creation is already running, nothing is resubmitted
                // and only the timer restarts. Otherwise a new operation id is reported, and the
                // request is replayed by its type: QUERY polls again with the stored pollId,
                // CREATE saves commitContent again.
                if ((state.data as Int) == ERROR_TYPE_CONNECTION) {
                    if (aiImpressViewModel.isCreatingImpress()) {
                        PsnLog.debug(TAG, "click ：ERROR_TYPE_CONNECTION aiImpressViewModel.isCreatingImpress true, just startTimer")
                    } else {
                        PsnLog.debug(TAG, "click ：ERROR_TYPE_CONNECTION aiImpressViewModel.isCreatingImpress false, submit content : $commitContent")
                        val operationId = UUID.randomUUID().toString()
                        AIImpressDataTracker.instance.reportInputFinishClick(operationId)
                        if (state.requestType == RequestType.QUERY) {
                            aiImpressViewModel.submitPollTask(state.pollId)
                        } else if (state.requestType == RequestType.CREATE) {
                            memoryCreationViewModel.handleSave(commitContent, operationId)
                        } else {
                            PsnLog.debug(TAG, "request type is ${state.requestType} not supported")
                        }
                    }
                    // Runs in both retry sub-branches, so the state timer restarts and the input
                    // text is cleared whether or not a new request was sent.
                    memoryCreationViewModel.startCreateStateTimer()
                    memoryCreationViewModel.setInputText("")
                } else {
                    (parentFragment as? COUIBottomSheetDialogFragment)?.backToFirstPanel()
                }
                // Runs after both the retry path and the back-to-first-panel path for error
                // states.
                aiImpressViewModel.clearImpressTip()
            } else if (state?.stateCode == STATE_CREATE_SUCCESS) {
                // A null or empty result list goes back to the first panel, matching the re-add
                // button that showAnalysisSuccess shows for an empty list; a non-empty list gets
                // the same cleanup as the close item and then dismisses.
                val results = state.data as? List<*>
                if (results.isNullOrEmpty()) {
                    (parentFragment as? COUIBottomSheetDialogFragment)?.backToFirstPanel()
                } else {
                    memoryCreationViewModel.saveInputText("")
                    aiImpressViewModel.markNewMemoriesRead()
                    aiImpressViewModel.clearImpressTip()
                    dismissParentSheet()
                }
            } else {
                // The button is hidden during setup and creating, so a click in those states is
                // only logged.
                PsnLog.debug(TAG, "state is not available status: $state")
            }
        }
    }

    /**
     * Shared by real error states and by an empty success; it hides the progress animation and the
     * result container and shows the tip and the button.
     */
    fun showAnalysisError(stateTip: String, errorTip: String, btnText: String) {
        PsnLog.debug(TAG, "showAnalysisError errorTip:$errorTip")
        tvCommitState.text = stateTip
        processView.visibility = View.GONE
        tvErrorTip.visibility = View.VISIBLE
        tvErrorTip.text = errorTip
        tvClosePageTip.visibility = View.GONE
        btn.visibility = View.VISIBLE
        processView.visibility = View.GONE
        fragmentContainer.visibility = View.GONE
        btn.text = btnText
    }

    fun showAnalysisSuccess(resultList: List<ImpressResultItem>) {
        // An empty success is rendered as an error with the no-impression tip, so the user sees
        // "re-add" instead of an empty result list.
        if (resultList.isEmpty()) {
            val stateTip = context?.getString(R.string.analysis_completed) ?: ""
            val errorTip = context?.getString(R.string.impress_no_impression_tips) ?: ""
            val btnText = context?.getString(R.string.common_readd) ?: ""
            showAnalysisError(stateTip, errorTip, btnText)
            return
        }

        tvCommitState.text = getStateTip(STATE_CREATE_SUCCESS)
        processView.visibility = View.GONE
        tvErrorTip.visibility = View.GONE
        tvClosePageTip.visibility = View.GONE
        btn.visibility = View.VISIBLE
        fragmentContainer.visibility = View.VISIBLE
        btn.text = context?.getString(R.string.common_complete)

        // The result fragment is attached only while the parent dialog fragment is added;
        // otherwise the views update but no result data is set.
        val parentDialogFragment = parentFragment as? COUIBottomSheetDialogFragment
        if (parentDialogFragment?.isAdded == true) {
            // The tag lookup stops repeated success emissions from stacking a second result
            // fragment.
            val existingFragment = childFragmentManager.findFragmentByTag("impress_result")
            if (existingFragment == null) {
                // The data is set in the shared view model before the result fragment is created
                // and committed.
                creationResultViewModel.setCreationResultData(resultList)
                val resultFragment = ImpressResultFragment.createCreationResult()
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, resultFragment, "impress_result")
                    .commit()
            } else {
                PsnLog.debug(TAG, "showAnalysisSuccess: Fragment already exists")
                // An existing fragment whose view is still attached is refreshed only through the
                // view model.
                creationResultViewModel.setCreationResultData(resultList)
                // A detached fragment, or one whose view has no parent, is removed and replaced.
                // executePendingTransactions forces the removal to finish before the new fragment
                // is added under the same tag.
                if (existingFragment.isDetached || existingFragment.view?.parent == null) {
                    childFragmentManager.beginTransaction().remove(existingFragment).commit()
                    childFragmentManager.executePendingTransactions()
                    val resultFragment = ImpressResultFragment.createCreationResult()
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, resultFragment, "impress_result")
                        .commit()
                    childFragmentManager.executePendingTransactions()
                }
            }
        }
    }

    /**
     * Returns early when the fragment has no context. Otherwise it shows a snack bar anchored on
     * tvCommitContent only while the network is unavailable, and its action opens the network
     * settings using the captured fragment context.
     */
    fun showNetworkDialog() {
        val ctx = context ?: return
        // The strings come from the application context, so they resolve even if the fragment's
        // own context changes later.
        val message = ContextCompat.getString(AppContextHolder.appContext, R.string.common_network_no_tips2)
        val btnText = ContextCompat.getString(AppContextHolder.appContext, R.string.common_setting)
        if (!NetworkUtil.isNetworkAvailable(AppContextHolder.appContext)) {
            // -1: short snack bar duration
            (activity as? BaseActivity)?.showSnackBar(tvCommitContent, message, -1, btnText, {
                NetworkUtil.openSettings(ctx)
            })
        }
    }

    companion object {
        private const val TAG = "ai.engine.business.impress.ImpressCreationProgressFragment"

        private const val KEY_COMMIT_CONTENT = "commit_content"
        private const val KEY_IS_FROM_IMPRESS_CREATION = "IS_FROM_IMPRESS_CREATION"

        /**
         * These codes are compared against CreateState.stateCode; code 3 has no branch in
         * renderState.
         */
        private const val STATE_SETUP = 0
        private const val STATE_CREATING = 1
        private const val STATE_CREATE_SUCCESS = 2
        private const val STATE_CREATE_ERROR = 4

        /**
         * These codes are compared against the Int data carried by error states.
         */
        private const val ERROR_TYPE_NETWORK_FAIL = 3000001
        private const val ERROR_TYPE_CONNECTION = 3000002
        private const val ERROR_TYPE_INVALID_INFO = 3000901
        private const val ERROR_TYPE_ILLEGAL_CONTENT = 3000902
        private const val ERROR_TYPE_NO_IMPRESSION = 3000904

        /**
         * The bundle keys written here are the ones initView reads back, including the
         * default-true fallback for the boolean.
         */
        fun newInstance(commitContent: String,isFromImpressCreation: Boolean): ImpressCreationProgressFragment {
            val bundle = Bundle()
            bundle.putString(KEY_COMMIT_CONTENT, commitContent)
            bundle.putBoolean(KEY_IS_FROM_IMPRESS_CREATION, isFromImpressCreation)
            return ImpressCreationProgressFragment().apply { arguments = bundle }
        }
    }
}
