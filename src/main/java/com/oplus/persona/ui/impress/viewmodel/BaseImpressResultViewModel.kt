/*
 * Backs an impressions result screen that shows a flat list of group title rows and content rows
 * for one account, and handles likes, deletions and memory tags for that list. Setting an account
 * drives getMemoryTags and observeUserBehavior, which each restart their repository subscription
 * whenever the account changes. A delete edits resultItems, emits a refresh, posts the list,
 * updates the local tag tables and sends a request whose id is registered as DELETE. When the
 * matching behavior record arrives, its message goes out on deleteMessages. The trace methods
 * report only while the item is still in resultItems, because they need its group.
 */
package com.oplus.persona.ui.impress.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.oplus.persona.business.clean.data.repository.MmkvRepository
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.impress.data.database.MemoryTagEntity
import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity
import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.business.engine.impress.data.repository.MemoryQueryRepositoryImpl
import com.oplus.persona.business.engine.impress.data.repository.interfaces.ImpressMemoryDao
import com.oplus.persona.business.engine.impress.processor.ImpressRequests
import com.oplus.persona.business.engine.impress.processor.request.RequestType
import com.oplus.persona.business.engine.impress.processor.request.RequestTypeRegistry
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.trace.ImpressUpdateTracker
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultContentItem
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultItem
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultTitleItem
import com.oplus.persona.ui.impress.viewmodel.manager.RequestTypeRegistry as RequestTypeManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

abstract class BaseImpressResultViewModel : ViewModel() {

    /**
     * Holds 0 until the dialog status is saved, then 1. The persisted value is loaded
     * asynchronously in init, so a read made right after construction may still see 0.
     */
    var deleteDialogStatus = 0
        private set
    private val _resultsLiveData = MutableLiveData<List<ImpressResultItem>>()
    val resultsLiveData: LiveData<List<ImpressResultItem>> = _resultsLiveData
    private val _deleteResults = MutableLiveData<List<ImpressResultItem>>()
    val deleteResults: LiveData<List<ImpressResultItem>> = _deleteResults
    private val _refreshEvents = MutableSharedFlow<Unit>()
    val refreshEvents: SharedFlow<Unit> = _refreshEvents.asSharedFlow()
    /**
     * Flat list in which each ImpressResultTitleItem comes before its content items; deleteImpress
     * depends on that order to find an item's title. Being copy-on-write, it can be iterated on
     * the IO dispatcher while other threads replace or edit it.
     */
    val resultItems = CopyOnWriteArrayList<ImpressResultItem>()
    /**
     * Like state keyed by content id. It is not cleared by replaceResultItems, so
     * restoreLikeStatus can reapply it to a freshly loaded list.
     */
    val likeStatusMap: MutableMap<Long, Boolean> = ConcurrentHashMap()
    private val _deleteMessages = MutableSharedFlow<String>()
    val deleteMessages: SharedFlow<String> = _deleteMessages.asSharedFlow()
    /**
     * Every read and write in this class synchronizes on the list itself, because getMemoryTags
     * refills it while deleteDb scans it.
     */
    val memoryTags = mutableListOf<MemoryTagEntity>()

    val memoryRepository: ImpressMemoryDao = MemoryQueryRepositoryImpl(
        MemoryDatabase.getInstance(
            AppContextHolder.appContext
        ).memoryDao()
    )
    /**
     * Null means no account; getMemoryTags, observeUserBehavior, requestList and the remote part
     * of deleteImpress then do nothing.
     */
    private val _account = MutableStateFlow<AccountData?>(null)
    val account: StateFlow<AccountData?> = _account

    init {
        viewModelScope.launch(Dispatchers.IO) {
            deleteDialogStatus = MmkvRepository.get("persona_business", "DELETE_IMPRESS_DIALOG_STATUS", 0)
        }
    }

    /**
     * Emits true each time the tag list for the current account changes; the tags themselves are
     * read from memoryTags. collectLatest cancels the old account's subscription when the account
     * changes, and nothing is emitted while the account is null.
     */
    fun getMemoryTags(): Flow<Boolean> =
        channelFlow {
            _account.collectLatest { accountData ->
                accountData?.let {
                    PsnLog.i(TAG) { "getMemoryTags: accountId: ${it.userId}" }
                    memoryRepository.getMemoryTags(it.userId)
                        .asFlow()
                        .distinctUntilChanged()
                        .collect { tags ->
                            synchronized(memoryTags) {
                                // The list is cleared and refilled under one lock, so deleteDb
                                // never scans a half-filled list.
                                memoryTags.clear()
                                memoryTags.addAll(tags)
                            }
                            send(true)
                        }
                }
            }
        }

    fun likeImpress(id: Long) {
        PsnLog.i(TAG, "start likeImpress")
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Flips the flag on the list item in place and records it in likeStatusMap. If the
                // id is not found, the same list is still posted unchanged.
                val item = resultItems.find { it is ImpressResultContentItem && it.id == id } as? ImpressResultContentItem
                if (item != null) {
                    item.isLike = !item.isLike
                    likeStatusMap[id] = item.isLike
                    // Only reports the new state to the tracker; the flag is not persisted here.
                    setLikeStatus(id, item.isLike)
                }
                _resultsLiveData.postValue(resultItems)
            }
        }
    }

    /**
     * 观察用户行为变化信号(如更新请求等)
     */
    fun observeUserBehavior() {
        // Restarts the behavior subscription for each new account; null entities and repeated
        // equal values are skipped before updateRequestProcessContent.
        viewModelScope.launch {
            _account.collectLatest { accountData ->
                accountData?.let {
                    memoryRepository.getUserBehavior(it.userId).asFlow()
                        .distinctUntilChanged()
                        .collect { itemEntity ->
                            itemEntity?.let { item ->
                                updateRequestProcessContent(item)
                            }
                        }
                }
            }
        }
    }

    fun requestList() {
        PsnLog.d(TAG, "requestList")
        viewModelScope.launch(Dispatchers.IO) {
            // Registers the new request id in both registries before sending, so that a later
            // behavior record carrying this id resolves to LIST. Without an account the call does
            // nothing.
            _account.value?.let { account ->
                val requestId = UUID.randomUUID().toString()
                RequestTypeRegistry.register(requestId, RequestType.LIST)
                RequestTypeManager.registerRequestType(
                    requestId,
                    RequestType.LIST
                )
                ImpressRequests.requestFullUpdate(
                    AppContextHolder.appContext,
                    account,
                    true,
                    requestId
                )
            }
        }
    }

    fun restoreLikeStatus(resultItems: List<ImpressResultItem>) {
        // Example: likeStatusMap holds 7 to true, so a content item with id 7 gets isLike true.
        // Items whose ids are absent from the map keep their current value.
        resultItems.forEach {
            if (it is ImpressResultContentItem) {
                likeStatusMap[it.id]?.let { isLike ->
                    it.isLike = isLike
                    PsnLog.d(TAG, "restoreLikeStatus id:${it.id} isLike:$isLike")
                }
            }
        }
    }

    fun saveDeleteImpressDialogStatus() {
        PsnLog.i(TAG, "saveDeleteImpressDialogStatus")
        deleteDialogStatus = 1
        // Stores the flag under the same store and key that init reads, so the status persists
        // into later instances.
        MmkvRepository.put("persona_business", "DELETE_IMPRESS_DIALOG_STATUS", 1)
    }

    fun setAccount(account: AccountData?) {
        _account.value = account
    }

    fun replaceResultItems(list: List<ImpressResultItem>) {
        // Swaps the contents but keeps the same list object, which likeImpress and deleteImpress
        // post as-is.
        resultItems.clear()
        resultItems.addAll(list)
    }

    fun traceImpressClick(id: Long) {
        // Nothing is reported when the id is not in resultItems or has no group.
        val title = findTitleById(id)
        if (title != null) {
            ImpressUpdateTracker.getInstance().traceImpressClick(id, title)
        }
    }

    /**
     * Forgets the like state recorded for the impression id.
     */
    fun removeTitleRecord(id: Long) {
        likeStatusMap.remove(id)
    }

    /**
     * Reports the network tip shown for the impression id (liked or deleted while offline).
     */
    fun removeRemoteImpress(id: Long) {
        val title = findTitleById(id)
        if (title != null) {
            ImpressUpdateTracker.getInstance().traceNetworkCardExposure(id, title)
        }
    }

    /**
     * Reports the settings action of that network tip.
     */
    fun reportImpressDetail(id: Long) {
        val title = findTitleById(id)
        if (title != null) {
            ImpressUpdateTracker.getInstance().traceSettingClick(id, title)
        }
    }

    private fun setLikeStatus(id: Long, isLike: Boolean) {
        val title = findTitleById(id)
        if (title != null) {
            ImpressUpdateTracker.getInstance().traceLikeImpress(id, title, isLike)
        }
    }

    fun traceImpressExposure(id: Long) {
        val title = findTitleById(id)
        if (title != null) {
            ImpressUpdateTracker.getInstance().traceImpressExposure(id, title)
        }
    }

    fun traceImpressLongPress(id: Long) {
        val title = findTitleById(id)
        if (title != null) {
            ImpressUpdateTracker.getInstance().traceImpressLongPress(id, title)
        }
    }

    /**
     * 处理更新请求结果
     */
    private fun updateRequestProcessContent(itemEntity: UserBehaviorEntity) {
        viewModelScope.launch {
            // Only DELETE requests produce output; LIST and ids not found in the registry are
            // ignored. A blank message is also dropped.
            val requestType = RequestTypeRegistry.find(itemEntity.modifyMemoryRequestId)
            PsnLog.i(TAG) { "updateRequestProcessContent requestType = $requestType, code = ${itemEntity.code}" }
            when (requestType) {
                RequestType.DELETE -> {
                    val message = itemEntity.modifyMemoryRequestMessage
                    if (message.isNotBlank()) {
                        // With no subscriber on deleteMessages at this point, the emitted message
                        // is lost, because the flow has no replay.
                        _deleteMessages.emit(message)
                    }
                }
                else -> {}
            }
        }
    }

    open fun deleteImpress(context: Context, id: Long) {
        PsnLog.i(TAG, "start deleteImpress")
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                var titleItem: ImpressResultTitleItem? = null
                // item 可能已经不是在result的titleItems列表里的，所以这里找不到也没关系
                var deleteItem: ImpressResultItem? = null
                // Remembers the most recent title row seen before the target. Example: with [T1,
                // A, B, T2, C], deleting C gives titleItem T2. If T2.subCount is 1, T2 is removed
                // too; otherwise it drops by one.
                for (item in resultItems) {
                    if (item is ImpressResultTitleItem) {
                        titleItem = item  // 不算找到 title
                        continue
                    }
                    if (item is ImpressResultContentItem && item.id == id) {
                        deleteItem = item  // 找到目标
                        break
                    }
                }
                val itemId = (deleteItem as ImpressResultContentItem?)?.id
                val titleTitle = titleItem?.title
                PsnLog.d(
                    TAG,
                    "delete itemId:$itemId titleId:$titleTitle"
                )
                // If no content item has this id, the list, database and server are left untouched
                // and only a log line is written.
                if (deleteItem is ImpressResultContentItem) {
                    titleTitle?.let {
                        ImpressUpdateTracker.getInstance().traceDeleteConfirmCard(id, it)
                    }
                    resultItems.remove(deleteItem)
                    if (titleItem != null) {
                        if (titleItem.subCount == 1) {
                            resultItems.remove(titleItem)  // 删除title
                        } else {
                            val count = titleItem.subCount
                            titleItem.subCount = count - 1  // 更新计数
                        }
                    }
                    // Emit suspends until current refreshEvents subscribers take the event, so the
                    // list is posted only after that.
                    _refreshEvents.emit(Unit)  // 触发刷新
                    _deleteResults.postValue(resultItems)  // 更新列表
                    // The local tables are updated before the server request, and they are updated
                    // even when no account is set.
                    deleteDb(deleteItem.id, deleteItem.content)
                    // 刷新memory列表
                    _account.value?.let { account ->
                        val requestId = UUID.randomUUID().toString()
                        RequestTypeRegistry.register(requestId, RequestType.DELETE)
                        RequestTypeManager.registerRequestType(
                            requestId,
                            RequestType.DELETE
                        )
                        ImpressRequests.updateImpressItems(
                            context,
                            account,
                            mutableListOf(deleteItem.id),
                            mutableListOf(deleteItem.content),
                            requestId
                        )
                    }
                } else {
                    PsnLog.i(
                        TAG,
                        "deleteImpress id:$id, titleItem:$titleItem, deletedItem:$deleteItem"
                    )
                }
            }
        }
    }

    /**
     * Uses the id returned by insertMemory to find tags that reference the memory. A null id stops
     * here. Matches are copied under the lock so the database calls run outside it.
     */
    private suspend fun deleteDb(memoryId: Long, content: String) {
        val newMemoryId: Long? =
            memoryRepository.insertMemory(memoryId, content)
        if (newMemoryId == null) {
            PsnLog.w(TAG) { "deleteDb: failed to delete memory, memoryId=$memoryId" }
            return
        }
        val matchedTags: MutableList<MemoryTagEntity> = mutableListOf()
        synchronized(memoryTags) {
            memoryTags.forEach { tag ->
                if (tag.memories.contains(newMemoryId)) {
                    matchedTags.add(tag)
                }
            }
        }

        if (matchedTags.isEmpty()) {
            return
        }

        // Only the first matching tag is edited. Example: memories [5, 9] minus 5 calls
        // deleteMemories with [9], while [5] minus 5 leaves nothing and deletes the whole tag.
        val matchedTag = matchedTags[0]
        val newTagMemories = matchedTag.memories.toMutableList() //修改tag下的memories
        newTagMemories.remove(newMemoryId)
        if (newTagMemories.isEmpty()) {
            //删除tag
            memoryRepository.deleteMemoryTagsByTagId(mutableListOf(matchedTag.id))
        } else {
            memoryRepository.deleteMemories(matchedTag.id, newTagMemories)
        }
    }

    /**
     * 通过 ID 查找印象标签标题。
     */
    fun findTitleById(id: Long): String? {
        // Returns the group of the matching content item, or null when the id is not in
        // resultItems.
        val contentItem =
            resultItems.find { it is ImpressResultContentItem && it.id == id } as? ImpressResultContentItem
        return contentItem?.group
    }

    companion object {
        private const val TAG = "BaseImpressResultViewModel"
    }
}
