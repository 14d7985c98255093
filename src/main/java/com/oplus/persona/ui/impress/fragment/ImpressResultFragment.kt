/*
 * Shows a list of impression items in one of two scenes, taken from the fragment arguments, and
 * sends all list, like and delete work to the activity-scoped view model picked by that scene.
 * Arguments are read on attach, so the scene is set before onCreateView sets up the RecyclerView
 * and before onViewCreated starts observing. The scene-based currentViewModel getter depends on
 * that order. Item clicks reach the adapter's listener, which throttles them, checks the network,
 * and then either calls the view model or shows a snackbar with a settings action. Results come
 * back through LiveData observers and flows collected while the view is STARTED; they update the
 * adapter, show snackbars or toasts, or finish the host when the tip list empties.
 */
package com.oplus.persona.ui.impress.fragment

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.COUILinearLayoutManager
import androidx.recyclerview.widget.DefaultItemAnimator
import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.FragmentImpressResultBinding
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.ui.ClickThrottle
import com.oplus.persona.common.utils.LargeScreenUtils
import com.oplus.persona.common.utils.NetworkUtil
import com.oplus.persona.common.utils.UIUtil
import com.oplus.persona.ui.common.BaseActivity
import com.oplus.persona.ui.impress.UpdateImpressActivity
import com.oplus.persona.ui.impress.adapter.ItemListAdapter
import com.oplus.persona.ui.impress.listener.ImpressionActionListener
import com.oplus.persona.ui.impress.trace.ImpressUpdateTracker
import com.oplus.persona.ui.impress.viewmodel.BaseImpressResultViewModel
import com.oplus.persona.ui.impress.viewmodel.ImpressCreationResultViewModel
import com.oplus.persona.ui.impress.viewmodel.ImpressTipResultViewModel
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultScene
import com.oplus.persona.ui.impress.widget.dialog.CommonDialogHelper
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * 印象结果页面，支持新印象提示（NEW_IMPRESS_TIP）和自创建结果（CREATION_RESULT）两种场景。
 *
 * 列表中的印象可以进行删除、点赞等操作。
 */
class ImpressResultFragment : Fragment() {

    /**
     * Assigned in onCreateView; reading it earlier throws, and observers and snackbars use it only
     * after the view exists.
     */
    private lateinit var binding: FragmentImpressResultBinding

    /**
     * Stays NEW_IMPRESS_TIP when there are no arguments or the stored scene is not an
     * ImpressResultScene.
     */
    private var scene: ImpressResultScene = ImpressResultScene.NEW_IMPRESS_TIP
    /**
     * Used only by the tip scene, which hands it to tipViewModel before collecting results.
     */
    private var memoryIds: LongArray = longArrayOf()
    /**
     * Both view models are lazy and scoped to the host activity, so their state outlives this
     * fragment's view; each is created only when first accessed.
     */
    private val tipViewModel: ImpressTipResultViewModel by activityViewModels()
    private val creationViewModel: ImpressCreationResultViewModel by activityViewModels()
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reading arguments here sets the scene before any view setup or currentViewModel access.
        readArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentImpressResultBinding.inflate(inflater, container, false)
        // Runs after binding is assigned, because initRecyclerView reads binding.recyclerView and
        // the scene.
        initView()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initCommonObservers()
        initSceneData()
    }

    private fun initCommonObservers() {
        // 等待账户数据就绪后再请求列表，超时则放弃
        viewLifecycleOwner.lifecycleScope.launch {
            // Waits at most 2000 ms for the first non-null account; on timeout withTimeoutOrNull
            // yields null and the list is never requested for this view.
            val accountReady = withTimeoutOrNull(2000L) {
                currentViewModel.account.filterNotNull().first()
            }
            if (accountReady != null) {
                currentViewModel.requestList()
            } else {
                PsnLog.warn(TAG, "requestList: account data not ready within timeout")
            }
        }
        // The emitted list is not passed on; this only redraws the items the adapter already
        // holds.
        currentViewModel.resultsLiveData.observe(viewLifecycleOwner) { resultItems ->
            PsnLog.info(
                TAG,
                "likeResult observer"
            )
            adapter.notifyDataSetChanged()
        }

        currentViewModel.deleteResults.observe(viewLifecycleOwner) { resultItems ->
            PsnLog.info(
                TAG,
                "deleteResult observer"
            )
            // Delete results replace the adapter's items as a whole.
            adapter.setItems(resultItems)
        }
        // STARTED 状态下保持订阅，发射的值不做处理
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection on stop and starts a new one each time the
            // view returns to STARTED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                currentViewModel.getMemoryTags().collect { }
            }
        }

        //删除数据刷新结果提示
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                currentViewModel.refreshEvents.collect {
                    PsnLog.info(TAG, "showDeleteSuccessSnackBar collect")
                    // No snackbar is shown when the host is not a BaseActivity.
                    hostActivity?.showSnackBar(binding.root, getString(R.string.common_have_deleted))
                }
            }
        }

        // Tied to the view's lifecycle, like the collectors above.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                currentViewModel.deleteMessages.collect { content ->
                    PsnLog.debugLazy(TAG) {
                        buildProcessLog(content)
                    }
                    // An empty message is logged but produces no toast.
                    if (content.isNotEmpty()) {
                        UIUtil.showToast(content)
                    }
                }
            }
        }
    }

    private fun buildProcessLog(content: String): String {
        return "requestProcessContent: $content"
    }

    private fun initSceneData() {
        // Adding a scene means extending this when, the one in initRecyclerView and
        // currentViewModel together.
        when (scene) {
            ImpressResultScene.NEW_IMPRESS_TIP -> loadTipSceneData()
            ImpressResultScene.CREATION_RESULT -> loadCreationSceneData()
        }
    }

    private fun loadCreationSceneData() {
        // Non-empty items are handed back to the view model; the adapter gets the same list either
        // way, so an empty list just shows an empty list.
        val items = creationViewModel.resultItemsCopy
        PsnLog.debug(TAG, "CREATION_RESULT use current data size:${items.size}")
        if (items.isNotEmpty()) {
            creationViewModel.replaceResultItems(items)
        }
        adapter.setItems(items)
    }

    private fun loadTipSceneData() {
        // The ids are set before results are collected.
        tipViewModel.setMemoryIds(memoryIds)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                tipViewModel.results.collect {
                    PsnLog.debug(TAG, "getNewImpressDataAfterCreate size:${it.size}")
                    adapter.setItems(it)
                    // An empty emission finishes the screen only when the host is
                    // UpdateImpressActivity; otherwise the empty list stays.
                    if (it.isEmpty()) {
                        // Copying the getter result into a local value lets the is-check smart
                        // cast it.
                        val hostActivity = hostActivity
                        //如果数据为空后就退出界面
                        if (hostActivity is UpdateImpressActivity) {
                            hostActivity.finishActivity()
                        }
                    }
                }
            }
        }
    }

    /**
     * Must stay above adapter, because property initializers run in declaration order; declared
     * later, adapter would receive a null listener.
     */
    private val listener = object : ImpressionActionListener {
        override fun onItemDelete(id: Long) {
            // A throttled click returns before any dialog or network check.
            if (ClickThrottle.isThrottled()) {
                PsnLog.debug(TAG, "deleteImpress fastClick")
                return
            }

            // Read on every click, so a status saved from the dialog applies from the next delete
            // on.
            val deleteImpressDialogStatus = currentViewModel.deleteDialogStatus
            PsnLog.debug(
                TAG,
                "deleteImpress id:$id deleteImpressDialogStatus:$deleteImpressDialogStatus"
            )

            // Only status 1 skips the dialog; any other value asks first. The title record for
            // this id is removed only when the delete is sent.
            if (deleteImpressDialogStatus == 1) {
                // 如果用户选择了不再提醒，则直接删除
                deleteWithNetworkCheck(id)
            } else {
                // 显示确认删除对话框
                hostActivity?.let { ownerActivity ->
                    CommonDialogHelper.showDeleteConfirmDialog(ownerActivity) { which, isChecked ->
                        when (which) {
                            // Deletes first, then stores the no-reminder choice only if the
                            // checkbox was ticked; every other button counts as a cancel and is
                            // traced.
                            DialogInterface.BUTTON_POSITIVE -> {
                                deleteWithNetworkCheck(id)
                                // 如果选中了复选框，保存用户选择
                                if (isChecked) {
                                    currentViewModel.saveDeleteImpressDialogStatus()
                                }
                            }

                            else -> {
                                // 取消删除，做一些打点上报
                                ImpressUpdateTracker.getInstance().traceDeleteConfirmCardCancel()
                            }

                        }

                    }
                } ?: PsnLog.debug(TAG, "getOwnerActivity is null")
            }

        }

        // Like follows the same throttle and network check as delete, but it never shows a dialog.
        override fun onItemLike(id: Long) {
            if (ClickThrottle.isThrottled()) {
                PsnLog.debug(TAG, "likeImpress fastClick")
                return
            }
            PsnLog.info(TAG, "likeImpress id:$id")
            val activity = hostActivity
            if (activity != null) {
                val context = activity.applicationContext
                val isNetworkConnected = NetworkUtil.isNetworkAvailable(context)

                // 如果网络连接不可用，显示提示信息
                if (!isNetworkConnected) {
                    // When offline, the snackbar is shown and the method returns without sending
                    // the like.
                    showSnackBarWithAction(
                        ContextCompat.getString(activity.applicationContext, R.string.common_network_no_tips2),
                        ContextCompat.getString(activity.applicationContext, R.string.common_setting),
                        id
                    )
                    return
                } else {
                    currentViewModel.likeImpress(id)
                }

            } else {
                PsnLog.debug(TAG, "getOwnerActivity is null")
            }

        }
    }

    /**
     * Created with the fragment, not the view, so items survive view recreation; initRecyclerView
     * attaches it again each time.
     */
    private val adapter = ItemListAdapter(
        listener = listener
    )

    private fun initRecyclerView() {
        val recyclerView = binding.recyclerView
        recyclerView.let {
            it.adapter = adapter
            // 动画的更改调整
            it.itemAnimator = DefaultItemAnimator().apply {
                // Add and remove animations last 5 ms, and disabling change animations makes
                // changed items rebind in place without a crossfade.
                addDuration = 5L
                removeDuration = 5L
                supportsChangeAnimations = false
            }
            // Without an activity no layout manager is set, and the RecyclerView lays out no
            // items.
            if (activity != null) {
                it.layoutManager = COUILinearLayoutManager(activity as Context)
            } else {
                PsnLog.info(TAG, "activity is null")
            }
            it.isNestedScrollingEnabled = false
            when (scene) {
                ImpressResultScene.NEW_IMPRESS_TIP -> {
                    // Percent indent is used only in the tip scene, where parent-child layout
                    // follows whether the activity is embedded.
                    it.setPercentIndentEnabled(true)
                    activity?.let { activity ->
                        it.setIsParentChildHierarchy(LargeScreenUtils.isActivityEmbedded(activity))
                    }
                }

                ImpressResultScene.CREATION_RESULT -> {
                    // 自创建印象列表不使用百分比缩进
                    it.setPercentIndentEnabled(false)
                }
            }
        }
    }


    private fun initView() {
        initRecyclerView()
    }

    private fun readArguments() {
        arguments?.let { bundle ->
            scene = bundle.getSerializable("scene")
                    as? ImpressResultScene ?: ImpressResultScene.NEW_IMPRESS_TIP
            // Missing ids become an empty array rather than null.
            memoryIds = bundle.getLongArray("memory_ids") ?: longArrayOf()
        }
        PsnLog.debug(TAG, "scene:$scene memoryIds:$memoryIds")
    }

    /**
     * 当前场景对应的 ViewModel 引用。
     */
    private val currentViewModel: BaseImpressResultViewModel
        get() = when (scene) {
            ImpressResultScene.NEW_IMPRESS_TIP -> tipViewModel
            ImpressResultScene.CREATION_RESULT -> creationViewModel
        }

    /**
     * Null when the fragment is detached or the host is not a BaseActivity.
     */
    private val hostActivity: BaseActivity?
        get() = activity as? BaseActivity

    /**
     * 网络不可用时显示带操作按钮的 SnackBar。
     * 入口：点赞/删除时网络不可用。Activity 为 null 时不显示。
     * @param id 印象 ID
     */
    private fun showSnackBarWithAction(message: String, buttonText: String, id: Long) {
        // The action dismisses the snackbar and reports the impression with this id.
        hostActivity?.let { activity ->
            activity.showSnackBar(binding.root, message, -1, buttonText, { _ ->
                activity.dismissSnackBar()
                currentViewModel.reportImpressDetail(id)
            })
        }
        // Activity 为 null 时同样执行
        currentViewModel.removeRemoteImpress(id)
    }

    /**
     * 删除前检查网络，网络不可用则提示，可用则直接删除。
     * Activity 或 context 为 null 时跳过。
     */
    private fun deleteWithNetworkCheck(id: Long) {
        // With no BaseActivity host, nothing is deleted and no snackbar is shown.
        hostActivity?.let { activity ->
            val isNetworkConnected = NetworkUtil.isNetworkAvailable(activity.applicationContext)

            if (!isNetworkConnected) {
                showSnackBarWithAction(
                    ContextCompat.getString(activity.applicationContext, R.string.common_network_no_tips2),
                    ContextCompat.getString(activity.applicationContext, R.string.common_setting),
                    id
                )
            } else {
                // If context is null, both the delete and the title-record removal are skipped.
                context?.let {
                    currentViewModel.deleteImpress(it, id)
                    // 去除删除的印象标签
                    currentViewModel.removeTitleRecord(id)
                }
            }
        }
    }

    // 提供静态工厂，按场景创建实例
    companion object Factory {
        /**
         * Log tag shared by every log call in this fragment.
         */
        private const val TAG = "ImpressResultFragment"

        /**
         * The keys "scene" and "memory_ids" must match those read in readArguments.
         */
        fun createWithMemoryIds(memoryIds: LongArray): ImpressResultFragment {
            return ImpressResultFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("scene", ImpressResultScene.NEW_IMPRESS_TIP)
                    putLongArray("memory_ids", memoryIds)
                }
            }
        }

        /**
         * No ids are stored, so memoryIds stays empty for the creation scene.
         */
        fun createCreationResult(): ImpressResultFragment {
            return ImpressResultFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(
                        "scene",
                        ImpressResultScene.CREATION_RESULT
                    )
                }
            }
        }
    }
}
