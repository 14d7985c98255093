/*
 * Loads the current account token on an IO coroutine at creation and hands it to the base
 * `setAccount`. The caller then passes memory ids, which restarts a single job that collects the
 * account and the repository's memories for that user. Each emission is filtered to those ids,
 * mapped into title and content items, and stored in `resultItems`. The result is then replayed
 * through `results` and reported to the tracker. `deleteImpress` removes ids from the filter so
 * later emissions leave them out.
 */
package com.oplus.persona.ui.impress.viewmodel

import android.content.Context
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.AccountHelper
import com.oplus.persona.ui.impress.trace.ImpressUpdateTracker
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultContentItem
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultTitleItem
import com.oplus.persona.ui.impress.viewmodel.data.ViewTypeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 印象结果 ViewModel
 *
 * @description 负责获取、监听和管理印象数据，支持 DB 更新时动态刷新数据。
 *
 * ## 职责
 *  - 获取和监听印象数据
 *  - 持有 [memoryIds] 当前展示的记忆 ID 列表，通过 [observeJob] 动态更新最新数据
 *  - 通过 [setMemoryIds] 接收调用方传入的记忆 ID，并触发监听
 *  - 在 [deleteImpress] 中同步从 [memoryIds] 中移除，防止删除后被再次拉入
 *  - [onCleared] 中取消 [observeJob]，防止内存泄漏
 */
internal class ImpressTipResultViewModel : BaseImpressResultViewModel() {

    /** 当前展示的记忆 ID 列表，用于动态刷新时过滤数据 */
    private var memoryIds: LongArray = longArrayOf()

    /** ID 监听 Job，[onCleared] 时取消，防止内存泄漏 */
    private var observeJob: Job? = null

    /** 印象结果列表 */
    private val mutableResults = MutableSharedFlow<List<ViewTypeItem>>(replay = 1)
    /**
     * With `replay = 1`, a collector that subscribes late immediately receives the latest list.
     */
    val results: SharedFlow<List<ViewTypeItem>> = mutableResults.asSharedFlow()

    init {
        PsnLog.d(TAG, "init")
        viewModelScope.launch(Dispatchers.IO) {
            // A null token leaves the account unset. The collector in `startObserveMemories` skips
            // null accounts, so no list is emitted until an account is present.
            val accountToken = AccountHelper.instance.currentToken()
            if (accountToken != null) {
                setAccount(
                    AccountData(
                        userId = accountToken.ssoid,
                        userToken = accountToken.accessToken,
                        accountDeviceId = accountToken.deviceId
                    )
                )
                PsnLog.d(TAG, "get Account end")
            } else {
                PsnLog.d(TAG, "accountData is null")
            }
        }

        observeUserBehavior()
    }

    /**
     * 传入待展示的记忆 ID 列表，并立即启动监听
     */
    fun setMemoryIds(memoryIds: LongArray) {
        // The field is replaced before restarting. The filter reads it on every emission, so later
        // changes, such as those from `deleteImpress`, apply to the next emission without a
        // restart.
        this.memoryIds = memoryIds
        startObserveMemories()
    }

    /**
     * 监听当前 memoryIds 涉及记忆的所有数据，仅处理本页展示的记忆。
     * 使用 [observeJob] 持有 Job，每次调用前取消前一个并重新订阅，保证订阅最新的 account。
     * distinctUntilChanged 丢弃连续相同的列表，避免重复刷新列表。
     */
    internal fun startObserveMemories() {
        PsnLog.d(TAG, "startObserveMemories")
        // Cancelling first keeps only one collector emitting into `mutableResults`.
        observeJob?.cancel()
        observeJob = viewModelScope.launch(Dispatchers.IO) {
            account.collect { account ->
                if (account != null) {
                    PsnLog.d(TAG, "startObserveMemories: userId=${account.userId}")
                    // The `LiveData` result is converted to a `Flow`. Consecutive equal lists are
                    // dropped before mapping.
                    memoryRepository.getMemories(account.userId)
                        .asFlow()
                        .distinctUntilChanged()
                        .collect { allEntities ->
                            PsnLog.d(TAG, "startObserveMemories collect")
                            // Only memories whose id is in the array are kept. For example, ids
                            // [5, 9] with entities 5, 7 and 9 keep 5 and 9.
                            val updatedEntities = allEntities.filter { it.memoryId in memoryIds }
                            val categorizedData = ImpressResultDataMapper.instance.buildCategorizedItems(updatedEntities)
                            // If none of the ids remain but items are already shown, the current
                            // list is re-emitted unchanged and the tracker is not called. If both
                            // are empty, processing continues and an empty list is emitted.
                            if (updatedEntities.isEmpty() && resultItems.isNotEmpty()) {
                                // 空数据场景，直接更新 UI
                                mutableResults.emit(resultItems.toList())
                                return@collect
                            }
                            // `restoreLikeStatus` runs while `resultItems` still holds the
                            // previous items, before they are replaced.
                            restoreLikeStatus(categorizedData)
                            resultItems.clear()
                            resultItems.addAll(categorizedData)
                            // A copy is emitted so that a later `clear` or `addAll` does not
                            // change the list subscribers received.
                            mutableResults.emit(resultItems.toList())
                            // 更新 Tracker 列表数据
                            reportSelectionToTracker()
                        }
                }
            }
        }
    }

    /**
     * 从 resultItems 构建 Tracker 列表数据，标题作为维度，内容作为选项
     */
    private fun reportSelectionToTracker() {
        // These are parallel lists with one entry per content item, each paired with the nearest
        // title above it. For example, [Title A, C1, C2, Title B, C3] gives dimensions [A, A, B].
        // A content item before any title gets an empty string.
        val memoryIds = mutableListOf<Long>()
        val dimensions = mutableListOf<String>()
        val isLikes = mutableListOf<Boolean>()
        var title: String? = null
        for (it in resultItems) {
            if (it is ImpressResultTitleItem) {
                title = it.title
            } else if (it is ImpressResultContentItem) {
                memoryIds.add(it.id)
                dimensions.add(title ?: "")
                isLikes.add(it.isLike)
            }
        }

        ImpressUpdateTracker.getInstance().traceListExposure(memoryIds, dimensions, isLikes, true)
    }

    override fun onCleared() {
        PsnLog.d(TAG, "onCleared")
        super.onCleared()

        // 取消 ID 监听 Job，防止内存泄漏
        observeJob?.cancel()
        // The reference is cleared so a later `startObserveMemories` does not cancel a finished
        // job.
        observeJob = null
    }

    /**
     * 删除印象，同步从 [memoryIds] 中移除该 ID。
     *
     * 重写基类方法，在父类删除逻辑基础上补充移除 [memoryIds] 中对应 ID 的操作，
     * 防止被删除的记忆在后续监听触发时再次被展示。
     */
    override fun deleteImpress(ctx: Context, deletedId: Long) {
        super.deleteImpress(ctx, deletedId)
        // 从 memoryIds 中移除已删除的 ID，防止 startObserveMemories 再次拉入
        memoryIds = memoryIds.filter { it != deletedId }.toLongArray()
    }

    companion object {
        private const val TAG = "ImpressTipResultViewModel"
    }
}
