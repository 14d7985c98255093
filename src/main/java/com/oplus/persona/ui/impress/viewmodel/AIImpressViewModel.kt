/*
 * Backs the memory list screen by turning the account data obtained at login into
 * repository-backed LiveData streams for memories, tags and the user behaviour record, all keyed
 * on that account through switchMap. Memory rows are grouped into UI items on the IO dispatcher,
 * and that pass also refreshes the new-memory ids and the count shown in the tip. Each emission of
 * the behaviour record updates the poll state, interprets the result of the last registered
 * request and may stop the poller. Every outgoing request is first registered by a random UUID in
 * both request registries, so its result can be matched to a type later. Errors, tip triggers and
 * limit hits go out on SharedFlows; the edit, selection and tag state lives in LiveData that is
 * set from the main thread. Account data must be posted through handleLoginResponse before list,
 * poll or delete requests do anything, and the observer registered in init is unregistered in
 * onCleared.
 */
package com.oplus.persona.ui.impress.viewmodel

import android.content.Context
import android.database.ContentObserver
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.oplus.persona.ability.algorithm.impress.response.data.ImpressConfig
import com.oplus.persona.common.ext.toJsonElementByType
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.scheduler.IoDispatcherProvider
import com.oplus.persona.ability.dispatcher.scheduler.polling.AbsPoller
import com.oplus.persona.aiengine.R
import com.oplus.persona.business.clean.repository.LoggedIdManager
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity
import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.business.engine.impress.data.repository.MemoryQueryRepositoryImpl
import com.oplus.persona.business.engine.impress.data.repository.interfaces.ImpressMemoryDao
import com.oplus.persona.business.engine.impress.processor.ImpressRequests
import com.oplus.persona.business.engine.impress.processor.request.RequestType
import com.oplus.persona.business.engine.impress.processor.request.RequestTypeRegistry
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.di.DI
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.NetworkUtil
import com.oplus.persona.common.utils.UIUtil
import com.oplus.persona.ui.impress.trace.AIImpressDataTracker
import com.oplus.persona.ui.impress.viewmodel.data.MemoryDataUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryTagItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryUIItem
import com.oplus.persona.ui.impress.viewmodel.data.UpdateImpressTipItem
import com.oplus.persona.ui.impress.viewmodel.manager.RequestTypeRegistry as ViewRequestTypeRegistry
import com.oplus.providers.AppSettings
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

class AIImpressViewModel : ViewModel() {
    /**
     * The raw memory rows from the latest processMemoryData call; null until the first emission,
     * and used by the limit check and by the select-all comparison when no tag is chosen.
     */
    private var originalMemories: List<MemoryEntity>? = null
    /**
     * Grouped UI items built from originalMemories by ImpressResultDataMapper.
     */
    private var impressItems: List<MemoryUIItem>? = null
    /**
     * Tag items from the latest tag emission; updateMemoryTagForDeletedMemory edits them in place
     * and then trims this list.
     */
    private var memoryTagItems: List<MemoryTagItem>? = null
    /**
     * Every database read and write in this class goes through this repository, which wraps the
     * DAO of the MemoryDatabase instance obtained with the application context.
     */
    private val memoryRepository: ImpressMemoryDao = MemoryQueryRepositoryImpl(
        MemoryDatabase.getInstance(AppContextHolder.appContext).memoryDao()
    )
    /**
     * Written only by updateAccountData via postValue; every repository-backed LiveData below is
     * switched on this value.
     */
    private val _accountData = MutableLiveData<AccountData>()

    val accountData: LiveData<AccountData> = _accountData

    /**
     * The IO dispatcher is fetched from IoDispatcherProvider on first use and reused after that.
     */
    private val instance: CoroutineDispatcher by lazy { IoDispatcherProvider.getInstance().getCoroutineContext() }

    private val dispatcher: CoroutineDispatcher
        get() = instance

    /**
     * Starts idle and is changed only by handleLoginResponse.
     */
    private val _loginState = MutableLiveData<LoginState>(LoginState.IdleState)
    val loginStateFlow: LiveData<LoginState> = _loginState

    // 编辑状态
    private val _isEditing = MutableLiveData(false)
    // 选中的记忆条目
    private val _selectedItems = MutableLiveData<List<MemoryDataUIItem>>()
    /**
     * A null value means no tag filter; isAllTagSelected then compares the selection against the
     * whole memory list.
     */
    private val _selectedTag: MutableLiveData<MemoryTagItem> = MutableLiveData<MemoryTagItem>()

    /**
     * Holds the config parsed from the behaviour record's JSON, or null when the record carries
     * none.
     */
    internal val impressConfig: MutableLiveData<ImpressConfig> = MutableLiveData()

    /**
     * One-shot guards keyed by task name, currently "pullMemoryData"; cleared when the user id
     * changes and in onCleared so the task can run again.
     */
    internal val executedFlags = ConcurrentHashMap<String, Boolean>()

    /**
     * Replaced as a whole by updatePollState on each behaviour emission and read by
     * isCreatingImpress.
     */
    private var pollState: PollState = PollState()

    data class PollState(
        val isPolling: Boolean = false,
        val pollId: String = "",
        val taskType: String = ""
    )

    /**
     * isNetworkUnavailable is set to true only by showNetworkError; server messages from showError
     * leave it false.
     */
    data class ErrorInfo(val errorMsg: String = "", val isNetworkUnavailable: Boolean = false)
    /**
     * With the default MutableSharedFlow settings there is no replay and no buffer, so an error
     * emitted while nothing collects is dropped.
     */
    private val _errorFlow = MutableSharedFlow<ErrorInfo>()
    val errorSharedFlow = _errorFlow.asSharedFlow()


    /**
     * Emits when a CREATE request succeeds while a poll is active, so the screen can react to a
     * new impression being built.
     */
    private val _impressTipFlow = MutableSharedFlow<Unit>()
    val impressTipSharedFlow = _impressTipFlow.asSharedFlow()

    /**
     * Poll ids already sent by submitPollTask; add returns false for a repeat, so each id is
     * requested once until a request error or onCleared clears the set.
     */
    private val pollingIds: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    /**
     * Assumed on until the first asynchronous settings read posts the real value.
     */
    internal val _engineSwitchState = MutableLiveData(true)
    val engineSwitchStateLive: LiveData<Boolean> = _engineSwitchState

    /**
     * A null value hides the tip; setCreatingTip, setNewImpressCount and clearImpressTip each post
     * a fresh value.
     */
    internal val _newImpressState = MutableLiveData<UpdateImpressTipItem>()

    val newImpressStateLive: LiveData<UpdateImpressTipItem> = _newImpressState
    /**
     * Makes the check-and-set in pullMemoryDataOnce atomic across coroutines.
     */
    internal val mutex = Mutex()

    /**
     * With a null handler, onChange arrives on whatever thread delivers the notification, so the
     * recomputation is moved to the IO dispatcher.
     */
    private val personaEngineObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            viewModelScope.launch(dispatcher) {
                // The engine counts as on only when both the deep thinker switch and the app
                // switch are on.
                _engineSwitchState.postValue(EngineConfigManager.isDeepThinkerSwitchOn() && EngineConfigManager.isAppSwitchOn())
            }
        }
    }

    /**
     * True means the agreement-update prompt should show; checkUserAgreementUpdate sets it and a
     * click clears it.
     */
    private val _userAgreementUpdate = MutableLiveData(false)

    val userAgreementUpdateLive: LiveData<Boolean> = _userAgreementUpdate

    /**
     * Starts as an empty list so observers get a non-null value before any tag is loaded.
     */
    private val _memoryTags = MutableLiveData<List<MemoryTagItem>>(mutableListOf<MemoryTagItem>().toList())
    val memoryTagsLive: LiveData<List<MemoryTagItem>> = _memoryTags

    /**
     * Resolved by DI under a fixed name and may be null; handleLoginResponse uses it to persist
     * the signed-in account id.
     */
    private val processorStatusRepository: HistoryStore<String, String>? by
        DI.injectSingle<HistoryStore<String, String>>("ImpressProcessorStatusRepository")

    /**
     * Runs the agreement check, then reads the switch state and registers the settings observer
     * that onCleared later removes.
     */
    init {
        checkUserAgreementUpdate()

        initializeEngineSwitchState()
    }

    /**
     * Defaults to true until the screen reports the dismiss dialog state.
     */
    private var isDismissDialogShown = true

    /**
     * Ids of memories with status NEW from the last processed list; compound updates lock on the
     * list itself, although the list is already copy-on-write.
     */
    var newMemoryIds: MutableList<Long> = CopyOnWriteArrayList()
        private set

    /**
     * Resolved by DI under the AI impress engine id and may be null; stopPoll stops it.
     */
    private val poller: AbsPoller<RequestTransferData, Any>? by
        DI.injectSingle<AbsPoller<RequestTransferData, Any>>(EngineType.AI_IMPRESS_ENGINE.engineId)

    fun isDismissDialogShownState(): Boolean {
        return isDismissDialogShown
    }

    /**
     * Only the exact string "AI_IMPRESSION_CREATE" counts as a create task.
     */
    fun isCreateTaskType(taskType: String): Boolean {
        return taskType == "AI_IMPRESSION_CREATE"
    }

    /**
     * True while a create task is being polled or while the tip is in state 0. For example,
     * PollState(true, "p1", "AI_IMPRESSION_CREATE") gives true whatever the tip holds.
     */
    fun isCreatingImpress(): Boolean {
        val state = pollState
        val taskType = state.taskType
        val impressState = _newImpressState.value
        val parseMode = impressState != null && impressState.getTipState() == 0
        PsnLog.d(
            TAG,
            "isCreatingImpress: pollState = $state taskType:$taskType parseMode = $parseMode"
        )
        return (state.isPolling && isCreateTaskType(taskType)) || parseMode
    }

    /**
     * Fifty or more memories count as the limit, and before the first list arrives the result is
     * false.
     */
    fun isMemoryLimitReached(): Boolean {
        return originalMemories?.size?.let { it >= 50 } ?: false
    }

    /**
     * 是否选中了当前标签（或全部列表）下的全部记忆
     * @return Boolean 全部选中返回 true，其他返回 false
     **/
    fun isAllTagSelected(): Boolean {
        val currentTagItem = _selectedTag.value
        val selectedSize = _selectedItems.value?.size ?: 0
        PsnLog.d(
            TAG,
            "selectedSize:$selectedSize selectedTagMemories size:${currentTagItem?.memories?.size}originalList size:${originalMemories?.size}"
        )
        // With no tag chosen, 3 selected out of 3 memories gives true; if no list has loaded yet,
        // the size is null and the result is false even for an empty selection.
        return if (currentTagItem == null) {
            selectedSize == originalMemories?.size
        } else {
            selectedSize == currentTagItem.memories.size
        }
    }

    /**
     * Removes the rows from the local database on the IO dispatcher, memories first and then the
     * emptied tags. This runs apart from the network delete request.
     */
    fun deleteMemoryMemoryTagFromDb(memoryIds: List<Long>, deletedTagIds: List<Int>) {
        PsnLog.d(
            TAG,
            "deleteMemoryMemoryTagFromDb memoryIds:$memoryIds deletedTagIds:$deletedTagIds"
        )
        viewModelScope.launch(dispatcher) {
            memoryRepository.deleteMemoriesByMemoryId(memoryIds)
            // 从数据库中删除对应的Tag
            memoryRepository.deleteMemoryTagsByTagId(deletedTagIds)
        }
    }

    fun onDeleteDialogDismiss() {
        PsnLog.d(TAG, "onDeleteDialogDismiss")
        AIImpressDataTracker.instance.reportDeleteConfirmCardExposure(false)
    }

    /**
     * Works only when a tag is already selected. It swaps the selected tag for the last new tag
     * with the same content, or for null when none matches, which drops the filter.
     */
    fun updateSelectedTag(tagList: List<MemoryTagItem>) {
        if (_selectedTag.value != null) {
            _selectedTag.value = tagList.lastOrNull { item -> item.tagContent == _selectedTag.value!!.tagContent }
        }
    }

    fun getPollState(): PollState {
        return pollState
    }

    fun getEditState(): LiveData<Boolean> = _isEditing

    fun getSelectedTagLive(): LiveData<MemoryTagItem> = _selectedTag

    fun getSelectedItemsLive(): LiveData<List<MemoryDataUIItem>> = _selectedItems

    /**
     * The prompt is hidden at once with setValue, so this must run on the main thread; the
     * agreement itself is stored on the IO dispatcher.
     */
    fun onUserAgreementUpdateClick(isAgreement: Boolean) {
        PsnLog.d(TAG) { ("onUserAgreementUpdateClick: isAgreement: $isAgreement") }
        _userAgreementUpdate.value = false
        viewModelScope.launch(dispatcher) {
            updateUserAgreement(isAgreement)
        }
    }

    /**
     * Returns the launched Job so a caller can wait for the parse; a null config posts null.
     */
    fun parseImpressConfig(config: String?): Job {
        return viewModelScope.launch(dispatcher) {
            impressConfig.postValue(
                config?.toJsonElementByType<ImpressConfig>()
            )
        }
    }

    /**
     * Each time polling is found inactive, the one-shot list pull is tried; executedFlags makes it
     * run once per user.
     */
    private fun updatePollState(isPolling: Boolean, pollId: String, taskType: String) {
        PsnLog.d(TAG) {
            "refreshDataIfNeed pollingId = $pollId, isPolling: $isPolling, taskType: $taskType"
        }
        pollState = PollState(isPolling, pollId, taskType)
        if (isPolling.not()) {
            pullMemoryDataOnce()
        }
    }

    /**
     * Reports that the delete confirmation card was cancelled.
     */
    fun flushImpressTrace() {
        AIImpressDataTracker.instance.reportDeleteConfirmCardCancel()
    }

    /**
     * 解析请求处理
     *
     */
    private fun parseRequestProcessContent(userBehaviorEntity: UserBehaviorEntity, isPolling: Boolean) {
        // The request type is looked up by the record's modify request id, and only DELETE, CREATE
        // and QUERY are handled. A non-blank message means the request failed; a blank one means
        // it succeeded.
        val requestType = RequestTypeRegistry.find(userBehaviorEntity.modifyMemoryRequestId)
        val taskType = userBehaviorEntity.taskType
        PsnLog.d(TAG) {
            requestProcessMessage(requestType, userBehaviorEntity, taskType)
        }
        if (requestType == RequestType.DELETE ||
            requestType == RequestType.CREATE ||
            requestType == RequestType.QUERY
        ) {
            if (userBehaviorEntity.modifyMemoryRequestMessage.isBlank().not()) {
                // On failure, pending poll ids and all registrations of this type are dropped
                // before the error is shown.
                pollingIds.clear()
                RequestTypeRegistry.removeByType(requestType)
                showError(userBehaviorEntity)
                //在parse模式下新增记忆失败后，隐藏正在解析中提示
                if (requestType == RequestType.CREATE || requestType == RequestType.QUERY && isCreateTaskType(
                        taskType
                    )
                ) {
                    PsnLog.d(TAG, "request error, hide impress tip")
                    clearImpressTip()
                }
                // Code 3000900 is handled as the limit error; for a CREATE it emits on
                // deleteSharedFlow so the screen can ask the user to delete memories.
                val isLimitError = userBehaviorEntity.code == 3000900
                if (requestType == RequestType.CREATE && isLimitError) {
                    // viewModelScope launches on the main dispatcher by default.
                    viewModelScope.launch {
                        _deleteFlow.emit(Unit)
                    }
                }
            } else {
                if (requestType == RequestType.QUERY) {
                    // A successful QUERY reloads the list from the local data without asking the
                    // remote side, by passing updateRemoteData false, and turns off the creating
                    // tip for create tasks.
                    requestList(false)
                    val createTaskType = isCreateTaskType(taskType)
                    if (createTaskType) {
                        setCreatingTip(false)
                    }
                } else if (requestType == RequestType.CREATE && isPolling) {
                    // A successful CREATE shows the creating tip only while a poll is running.
                    viewModelScope.launch {
                        _impressTipFlow.emit(Unit)
                    }
                    PsnLog.d(TAG, "show impressTip")
                    setCreatingTip(true)
                }
            }
        } else {
            // Other types, including a null lookup result, are only logged.
            PsnLog.w(TAG) {
                "ignore this request type is $requestType"
            }
        }
    }

    /**
     * parseRequestProcessContent log message
     */
    private fun requestProcessMessage(
        requestType: RequestType?,
        userBehaviorEntity: UserBehaviorEntity,
        taskType: String
    ): String {
        return "parseRequestProcessContent requestType is $requestType modifyMemoryRequestMessage: " +
                "${userBehaviorEntity.modifyMemoryRequestMessage} code:${userBehaviorEntity.code} " +
                "taskType:$taskType,requestId:${userBehaviorEntity.modifyMemoryRequestId}"
    }

    /**
     * The lock keeps the membership check and the removal together for the whole batch; ids that
     * are not present are skipped.
     */
    private fun removeNewMemoryIds(deletedMemoryIds: List<Long>) {
        synchronized(newMemoryIds) {
            deletedMemoryIds.forEach { id ->
                if (newMemoryIds.contains(id)) {
                    newMemoryIds.remove(id)
                }
            }
        }
    }

    /**
     * 取消全部选中的记忆条目
     */
    fun cancelSelectedAll() {
        PsnLog.d(TAG, "cancelSelectedAll")
        // Posts a new empty list instance so observers always receive the change.
        val list: MutableList<MemoryDataUIItem> = _selectedItems.value?.toMutableList() ?: mutableListOf()
        list.clear()
        _selectedItems.value = list
    }

    /**
     * Runs the login flow on the IO dispatcher; the result reaches handleLoginResponse.
     */
    fun checkLoginStatus(context: Context) {
        viewModelScope.launch(dispatcher) {
            loginAccount(context)
        }
    }

    fun checkUserAgreementUpdate() {
        viewModelScope.launch(dispatcher) {
            // The prompt shows when the data source switch for this package has not been
            // initialized yet.
            val isAiMemoryInit = EngineConfigManager.isDataSourceSwitchInitialized("com.oplus.aimemory")
            PsnLog.d(TAG) {
                "checkUserAgreementUpdate: isAiMemoryInit: $isAiMemoryInit"
            }
            _userAgreementUpdate.postValue(isAiMemoryInit.not())
        }
    }

    /**
     * Called from the liveData builder in getNewMemoriesLive, so it runs on the IO dispatcher.
     * Besides returning the grouped items, it caches them and the raw rows and recomputes
     * newMemoryIds and the tip count.
     */
    fun processMemoryData(memories: List<MemoryEntity>): List<MemoryUIItem> {
        PsnLog.d(TAG) { "processMemoryData on background thread" }
        val itemList = ImpressResultDataMapper.instance.buildGroupedItems(memories)
        impressItems = itemList
        originalMemories = memories
        PsnLog.d(TAG) { "processMemoryData list size:${itemList.size}, memories size:${memories.size}" }
        updateNewMemories(memories)
        return impressItems ?: mutableListOf()
    }


    /**
     * Posting null hides the tip; isCreatingImpress then stays true only while a create poll runs.
     */
    fun clearImpressTip() {
        viewModelScope.launch {
            withContext(dispatcher) {
                _newImpressState.postValue(null)
            }
        }
    }

    /**
     * With no network, only the error is shown and nothing is registered or sent.
     */
    fun deleteMemories(memoryIds: List<Long>, memoryContents: List<String>) {
        PsnLog.d(TAG, "deleteMemories")
        viewModelScope.launch(dispatcher) {
            val context = AppContextHolder.appContext
            val hasNetwork = NetworkUtil.isNetworkAvailable(context)
            if (hasNetwork.not()) {
                showNetworkError()
                return@launch
            }
            // A fresh UUID is registered as DELETE in both registries before the request goes out,
            // so that parseRequestProcessContent resolves the result record to DELETE.
            val requestId = UUID.randomUUID().toString()
            RequestTypeRegistry.register(
                requestId,
                RequestType.DELETE
            )
            ViewRequestTypeRegistry.registerRequestType(
                requestId,
                RequestType.DELETE
            )
            PsnLog.d(TAG) { "requestId is $requestId" }
            ImpressRequests.updateImpressItems(
                context, _accountData.value!!, memoryIds, memoryContents, requestId
            )
        }
    }

    /**
     * Fast path without the lock; the flag is checked again under the mutex, so two overlapping
     * callers produce one requestList call.
     */
    fun pullMemoryDataOnce() {
        if (executedFlags["pullMemoryData"] == true) {
            PsnLog.d(
                TAG,
                "task: pullMemoryData: already executed, return"
            )
            return
        }
        viewModelScope.launch(dispatcher) {
            mutex.withLock {
                if (executedFlags["pullMemoryData"] != true) {
                    requestList()
                    executedFlags["pullMemoryData"] = true
                }
            }
        }
    }

    /**
     * 删除选中的记忆条目
     * 删除逻辑包括：
     * 1. 更新选中的标签
     * 2. 上报选中的记忆条目
     * 3. 更新Impress提示
     * 4. 更新记忆标签
     * 5. 删除数据库中的记忆条目
     * 6. 删除数据库中的记忆标签
     * 7. 发送删除请求
     */
    fun deleteSelectedMemories() {
        PsnLog.d(TAG, "deleteSelectedMemories")

        // When offline, the selection, tags and tip are left as they are and only the network
        // error is emitted.
        if (NetworkUtil.isNetworkAvailable(AppContextHolder.appContext).not()) {
            viewModelScope.launch {
                showNetworkError()
            }
            return
        }
        // This check must run before the tag lists shrink: if every memory of the current tag is
        // selected, that tag will vanish, so the filter is cleared.
        if (isAllTagSelected()) {
            _selectedTag.value = null
        }
        val memoryUIItems = _selectedItems.value

        if (memoryUIItems != null) {
            val memoryIds: MutableList<Long> = memoryUIItems.map { it.id }.toMutableList()
            val memoryContents: List<String> = memoryUIItems.map { it.content }

            reportMemoryTrace(memoryUIItems)
            // The tip count is lowered by the number of selected NEW memories before the local
            // lists are changed.
            updateImpressTipCount(memoryUIItems)

            //更新标签中标签列表中的删除的id
            val deleteTagIds = updateMemoryTagForDeletedMemory(memoryIds)
            //更新脏数据newMemoryIds
            removeNewMemoryIds(memoryIds)
            // The local database removal and the network delete request are separate coroutines
            // and are not ordered with each other.
            deleteMemoryMemoryTagFromDb(memoryIds, deleteTagIds)

            deleteMemories(memoryIds, memoryContents)
        }

    }


    /**
     * An empty selection is not reported; ids and groups are sent as parallel lists in the same
     * order.
     */
    fun reportMemoryTrace(data: List<MemoryDataUIItem>) {
        if (data.isNotEmpty()) {
            AIImpressDataTracker.instance.reportDeleteClick(
                data.map {
                    it.id
                },
                data.map {
                    it.group
                })
        }
    }

    /**
     * Only data items are reported, so header rows in the list are skipped.
     */
    private fun updateSelectedMemoryTrace(memories: List<MemoryUIItem>) {
        val deletedMemories = memories.filterIsInstance<MemoryDataUIItem>()
        if (deletedMemories.isNotEmpty()) {
            AIImpressDataTracker.instance.reportDeleteConfirmCardClick(
                impressionIds = deletedMemories.map { it.id },
                titles = deletedMemories.map { it.group },
            )
        }
    }

    fun setDismissDialogStatus(shown: Boolean) {
        PsnLog.d(TAG, "setDismissDialogStatus:$shown")
        isDismissDialogShown = shown
    }

    /**
     * Leaving edit mode always clears the selection.
     */
    fun setEditState(isEditing: Boolean) {
        PsnLog.d(TAG, "setEditState isEditing:$isEditing")
        _isEditing.value = isEditing
        if (!isEditing) {
            _selectedItems.value = mutableListOf()
        }
    }

    /**
     * A new list is posted only when the selection actually changes; membership uses the item's
     * equals.
     */
    fun setItemSelected(item: MemoryDataUIItem, isSelected: Boolean) {
        val list: MutableList<MemoryDataUIItem> = _selectedItems.value?.toMutableList() ?: mutableListOf()
        if (!isSelected && list.contains(item)) {
            list.remove(item)
            _selectedItems.value = list
        } else if (isSelected && !list.contains(item)) {
            list.add(item)
            _selectedItems.value = list
        }
        PsnLog.d(TAG, "list size:" + list.size)
    }

    /**
     * Acts once per poll id, and an empty id is ignored. It is called on every behaviour emission,
     * so stoppedPollIds keeps it from repeating.
     */
    fun stopPoll(requestId: String, pollId: String, taskType: String) {
        PsnLog.d(TAG, "stopPoll pollId：$pollId")
        if (pollId.isNotEmpty() && !stoppedPollIds.contains(pollId)) {
            PsnLog.d(TAG, "stopPoll taskType:$taskType")
            viewModelScope.launch(Dispatchers.IO) {
                poller?.stop()
            }
            // For a delete task, earlier DELETE registrations are replaced by this request id; a
            // create task clears the whole registry and then registers CREATE.
            if (taskType == "AI_IMPRESSION_DELETE") {
                RequestTypeRegistry.removeByType(RequestType.DELETE)
                RequestTypeRegistry.register(
                    requestId,
                    RequestType.DELETE
                )
            } else if (taskType == "AI_IMPRESSION_CREATE") {
                RequestTypeRegistry.clear()
                RequestTypeRegistry.register(
                    requestId,
                    RequestType.CREATE
                )
            } else {
                PsnLog.d(TAG, "pollType is not supported")
            }
            // The id is recorded even when the task type is unsupported, so that id is not
            // processed again.
            stoppedPollIds.add(pollId)
        } else {
            PsnLog.d(TAG, "polld is null or pollId request is executing")
        }
    }

    /**
     * Does nothing without account data. pollingIds.add makes each poll id send one QUERY,
     * registered in both registries under a new UUID before the request goes out.
     */
    fun submitPollTask(pollingId: String) {
        viewModelScope.launch(dispatcher) {
            PsnLog.d(TAG) {
                "submitPollTask: userToken : " +
                        if (_accountData.value?.userToken.isNullOrEmpty()) "empty" else "***"
            }
            val accountData = _accountData.value
            if (accountData != null) {
                PsnLog.d(TAG) { "submitPollTask pollingId: $pollingId" }
                if (pollingIds.add(pollingId)) {
                    val requestId = UUID.randomUUID().toString()
                    PsnLog.d(TAG) { "submitPollTask requestId: $requestId" }
                    RequestTypeRegistry.register(
                        requestId,
                        RequestType.QUERY
                    )
                    ViewRequestTypeRegistry.registerRequestType(
                        requestId,
                        RequestType.QUERY
                    )
                    ImpressRequests.requestPollingUpdate(
                        AppContextHolder.appContext,
                        accountData,
                        pollingId,
                        requestId
                    )
                }
            }
        }
    }

    /**
     * Maps the selection onto items of the current list, by id first and by equal content second,
     * and drops items found by neither. For example, a selected item with id 7 and content "a"
     * becomes the new item with id 9 if that item has content "a".
     */
    fun syncSelectedItems(currentList: List<MemoryUIItem>) {
        val currentDataItems: List<MemoryDataUIItem> = currentList.filterIsInstance<MemoryDataUIItem>()
        val selected = _selectedItems.value.orEmpty()
        if (selected.isNotEmpty()) {
            val currentById = currentDataItems.associateBy { it.id.toString() }
            // When several items share the same content, the first one in list order is used.
            val currentByTagAndContent = currentDataItems.groupBy { it.content }.mapValues { it.value.first() }

            val synced = selected.mapNotNull { selectedItem ->
                (currentById[selectedItem.id.toString()] ?: currentByTagAndContent[selectedItem.content])
                    .also {
                        if (it == null) {
                            PsnLog.d(TAG) {
                                "syncSelectedItemsWithCurrentList: selected item not in list, id=${selectedItem.id}"
                            }
                        }
                    }
            }

            // A new value is posted only when the mapped selection differs, which avoids redundant
            // observer calls.
            if (synced != selected) {
                _selectedItems.value = synced
                PsnLog.d(TAG) {
                    "syncSelectedItemsWithCurrentList: ${selected.size} -> ${synced.size}"
                }
            }
        }
    }

    fun markNewMemoriesRead() {
        viewModelScope.launch(dispatcher) {
            // Skipped when no account is loaded or its token is blank; the current time is sent as
            // the new since-timestamp.
            val accountData = _accountData.value?.takeIf { it.userToken.isNotBlank() }
            if (accountData != null) {
                PsnLog.d(TAG, "refresh exposure state")
                ImpressRequests.updateSinceTimestamp(
                    AppContextHolder.appContext,
                    accountData,
                    System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Suspends until the current collectors of the error flow have received the message, which is
     * marked as a network problem.
     */
    private suspend fun showNetworkError() {
        val warningInfo: String = ContextCompat.getString(
            AppContextHolder.appContext,
            R.string.common_network_no_tips2
        )
        _errorFlow.emit(ErrorInfo(warningInfo, true))
    }

    /**
     * By default the request asks for a remote update and uses a new UUID. It is registered as
     * LIST in both registries and sent only when account data exists; otherwise it only logs.
     */
    fun requestList(updateRemoteData: Boolean = true, requestId: String = UUID.randomUUID().toString()) {
        PsnLog.d(TAG, "requestList updateRemoteData:$updateRemoteData requestId:$requestId")
        val accountData: AccountData? = _accountData.value
        if (accountData != null) {
            RequestTypeRegistry.register(
                requestId,
                RequestType.LIST
            )
            ViewRequestTypeRegistry.registerRequestType(
                requestId,
                RequestType.LIST
            )
            ImpressRequests.requestFullUpdate(
                AppContextHolder.appContext,
                accountData,
                updateRemoteData,
                requestId
            )
            return
        }
        PsnLog.d(TAG, "_accountData.value == null")
    }

    /**
     * Each read builds a new switchMap chain, so an observer should keep the instance it got; a
     * null account gives a null source and no emission.
     */
    val memoryTagsLiveStatic: LiveData<List<MemoryTagItem>>
        get() = accountData.switchMap { getMemoryTagsLive(it) }

    /**
     * Keeps only data items, in list order and without duplicates, and replaces the selection with
     * them.
     */
    fun selectAll(showMemoryList: List<MemoryUIItem>) {
        val memoryDataUIItems: MutableList<MemoryDataUIItem> = mutableListOf<MemoryDataUIItem>()
        for (uiItem in showMemoryList) {
            if (uiItem is MemoryDataUIItem && memoryDataUIItems.contains(uiItem).not()) {
                memoryDataUIItems.add(uiItem)
            }
        }
        PsnLog.d(TAG, "selectedAll list size:" + memoryDataUIItems.size)
        _selectedItems.value = memoryDataUIItems
    }

    /**
     * Posts a tip whose isCreating flag is the argument.
     */
    fun setCreatingTip(isCreating: Boolean) {
        viewModelScope.launch {
            withContext(dispatcher) {
                val item: UpdateImpressTipItem = UpdateImpressTipItem(isCreating)
                _newImpressState.postValue(item)
            }
        }
    }

    /**
     * Clears the one-shot guards, pending poll ids, stopped poll ids and every entry of
     * RequestTypeRegistry, and unregisters the settings observer.
     */
    override fun onCleared() {
        super.onCleared()
        PsnLog.d(TAG, "onCleared")
        executedFlags.clear()
        pollingIds.clear()
        RequestTypeRegistry.clear()
        unregisterObserver()
        stoppedPollIds.clear()
    }

    fun setSelectedTag(tag: MemoryTagItem?) {
        _selectedTag.value = tag
    }

    fun showDeleteDialog() {
        PsnLog.d(TAG, "showDeleteDialog")
        AIImpressDataTracker.instance.reportDeleteConfirmCardExposure(true)
    }

    /**
     * When online, the server's message from the record is shown; when offline, the generic
     * network error is shown.
     */
    private fun showError(userBehaviorEntity: UserBehaviorEntity) {
        if (NetworkUtil.isNetworkAvailable(AppContextHolder.appContext)) {
            viewModelScope.launch {
                _errorFlow.emit(
                    ErrorInfo(
                        userBehaviorEntity.modifyMemoryRequestMessage
                    )
                )
            }
        } else {
            viewModelScope.launch {
                showNetworkError()
            }
        }
    }

    /**
     * Reports a click on the update card with the new-memory count currently in the tip, if any.
     */
    fun syncTraceState() {
        _newImpressState.value?.let {
            AIImpressDataTracker.instance.reportUpdateImpressionCardClick(it.newImpressCount)
        }
    }

    /**
     * 更新新的记忆数量
     */
    fun updateNewMemories(memories: List<MemoryEntity>) {
        // Counts rows with status NEW, replaces newMemoryIds with their ids under the lock, and
        // posts that count as a non-creating tip. For example, 5 rows with 2 NEW give a count of
        // 2, and this overrides a creating tip.
        val newImpress = ArrayList<MemoryEntity>()
        for (memory in memories) {
            if (memory.status == "NEW") {
                newImpress.add(memory)
            }
        }

        synchronized(newMemoryIds) {
            newMemoryIds.clear()
            newImpress.forEach { newMemoryIds.add(it.memoryId) }
        }
        PsnLog.d(TAG) { "new impress size:${newImpress.size}" }

        setNewImpressCount(newImpress.size)
    }

    /**
     * The exposure is reported only for a creating tip whose state is 1.
     */
    fun onNewImpressTip(item: UpdateImpressTipItem) {
        if (item.isCreating && item.getTipState() == 1) {
            AIImpressDataTracker.instance.reportUpdateImpressionCardExposure(item.newImpressCount)
        }
    }

    /**
     * Poll ids already handled by stopPoll.
     */
    private val stoppedPollIds = CopyOnWriteArrayList<String>()

    /**
     * Any Throwable from unregistering is logged and swallowed, so onCleared finishes its cleanup.
     */
    fun unregisterObserver() {
        try {
            AppContextHolder.appContext.contentResolver.unregisterContentObserver(
                personaEngineObserver
            )
        } catch (e: Throwable) {
            PsnLog.e(TAG, "unregisterContentObserver error", e)
        }
    }

    /**
     * Emits when a CREATE fails with code 3000900.
     */
    private val _deleteFlow = MutableSharedFlow<Unit>()

    val deleteSharedFlow = _deleteFlow.asSharedFlow()

    /**
     * 更新每个 MemoryTag 的 memories 列表，并返回 memories 已为空的 MemoryTag
     * @param deletedMemoryIds 需要从每个 MemoryTag 中删除的记录id列表
     * @return List<Int> memories 为空的 MemoryTag 的 tagId 列表
     */
    fun updateMemoryTagForDeletedMemory(deletedMemoryIds: List<Long>): List<Int> {
        // Removes the deleted ids from each tag's memories in place and marks changed tags, then
        // posts the non-empty tags and returns the ids of the emptied ones. For example, tag 1
        // with [10, 11] and tag 2 with [12], after deleting [12], posts [tag 1] and returns [2].
        // With no tags loaded it returns an empty list.
        PsnLog.d(
            TAG,
            "updateMemoryTagForDeletedMemory size:" + memoryTagItems?.size?.toString())

        memoryTagItems?.let {
            for (impressMemoryTag in it) {
                for (id in deletedMemoryIds) {
                    if (impressMemoryTag.memories.contains(id)) {
                        impressMemoryTag.isMemoryDeleted = true
                        impressMemoryTag.memories.remove(id)
                    }
                }
                if (impressMemoryTag.isMemoryDeleted) {
                    PsnLog.d(
                        TAG,
                        "deleted memoryTagId:" + impressMemoryTag.id
                    )
                }
            }

            val list = it.filter { item -> item.memories.isNotEmpty() }
            memoryTagItems = list
            _memoryTags.postValue(list)

            return it.filter { item -> item.memories.isEmpty() }
                .map { item -> item.id }
        }
        return emptyList()
    }

    /**
     * Maps each distinct behaviour record to the active poll id, or to an empty string. These side
     * effects run only while the resulting LiveData is observed.
     */
    private fun getUserBehaviorLive(accountData: AccountData?): LiveData<String>? =
        accountData?.let {
            memoryRepository.getUserBehavior(it.userId).distinctUntilChanged().map { userBehaviorEntity ->
                PsnLog.d(TAG) { "notify pollingId change $userBehaviorEntity" }
                if (userBehaviorEntity != null) {
                    val unifiedRequestId = userBehaviorEntity.behaviorPollId
                    val pollTime = userBehaviorEntity.behaviorPollTime
                    // Polling counts when the poll id is non-blank and the poll time is within
                    // 86,400,000 ms of now, in either direction because of abs.
                    val isPolling =
                        unifiedRequestId.isNotBlank() &&
                                abs(System.currentTimeMillis() - pollTime) < 86400000L
                    // Order matters: the poll state is updated first, which may pull the list,
                    // then the request result is interpreted, then the config is parsed, and last
                    // the poll is stopped.
                    updatePollState(
                        isPolling,
                        userBehaviorEntity.behaviorPollId,
                        userBehaviorEntity.taskType
                    )

                    parseRequestProcessContent(userBehaviorEntity, isPolling)
                    parseImpressConfig(userBehaviorEntity.impressConfig)
                    stopPoll(
                        userBehaviorEntity.modifyMemoryRequestId,
                        userBehaviorEntity.behaviorPollId,
                        userBehaviorEntity.taskType
                    )

                    if (isPolling) userBehaviorEntity.behaviorPollId else ""
                } else {
                    // A missing record counts as not polling, which also tries the one-shot list
                    // pull.
                    updatePollState(false, "", "")
                    ""
                }
            }
        }


    /**
     * Builds a new chain on each call, re-keyed on every account change.
     */
    fun getPollIdLive(): LiveData<String> =
        accountData.switchMap { getUserBehaviorLive(it) }

    /**
     * Each tag emission is mapped to UI items, the selected tag is re-resolved against them, and
     * they are cached for deletions; a null account returns null.
     */
    fun getMemoryTagsLive(accountData: AccountData?): LiveData<List<MemoryTagItem>>? {
        accountData?.let {
            PsnLog.d(TAG) { ("getMemoryTags: accountId: ${it.userId}") }
            return memoryRepository.getMemoryTags(it.userId).distinctUntilChanged().map { tags ->
                val memoryTagItemList = mutableListOf<MemoryTagItem>()
                for (tag in tags) {
                    val memoryTagItem = ImpressResultDataMapper.instance.toMemoryTagItem(tag)
                    memoryTagItemList.add(memoryTagItem)
                }
                updateSelectedTag(memoryTagItemList)
                memoryTagItems = memoryTagItemList
                memoryTagItemList
            }


        }
        return null
    }

    /**
     * Each distinct memory list starts a fresh liveData builder on the IO dispatcher that emits
     * the processed items; a null account emits a single null.
     */
    fun getAndObserveNewMemories(): LiveData<List<MemoryUIItem>?> =
        _accountData.switchMap { getNewMemoriesLive(it) }

    private fun getNewMemoriesLive(accountData: AccountData?): LiveData<List<MemoryUIItem>?> {
        return if (accountData != null) {
            PsnLog.d(TAG) { "getAndObserveNewMemories" }
            memoryRepository.getMemories(accountData.userId).distinctUntilChanged().switchMap { memories ->
                liveData<List<MemoryUIItem>?>(dispatcher) {
                    val processedItems = processMemoryData(memories)
                    emit(processedItems)
                }
            }
        } else {
            liveData<List<MemoryUIItem>?> {
                emit(null)
            }
        }
    }

    /**
     * Reads both switches once in the background, then registers one observer on both settings
     * URIs, one from AppSettings.System and one from Settings.System, without watching
     * descendants.
     */
    private fun initializeEngineSwitchState() {
        viewModelScope.launch(dispatcher) {
            _engineSwitchState.postValue(EngineConfigManager.isDeepThinkerSwitchOn() && EngineConfigManager.isAppSwitchOn())
        }
        val deepThinkerSwitchUri =
            AppSettings.System.getUriFor("key_com_oplus_deepthinker")
        val appSwitchUri =
            Settings.System.getUriFor("oplus.persona.key.app_switch")
        AppContextHolder.appContext.contentResolver.registerContentObserver(
            deepThinkerSwitchUri,
            false,
            personaEngineObserver
        )
        AppContextHolder.appContext.contentResolver.registerContentObserver(
            appSwitchUri,
            false,
            personaEngineObserver
        )
    }

    /**
     * 更新新记忆提示中的数量
     */
    fun setNewImpressCount(newImpress: Int) {
        // Posts a non-creating tip carrying the given count.
        viewModelScope.launch {
            withContext(dispatcher) {
                val item = UpdateImpressTipItem(isCreating = false, newImpressCount = newImpress)
                _newImpressState.postValue(item)
            }
        }
    }

    /**
     * The user id is always recorded with LoggedIdManager. New data is posted only when the token
     * differs, and executedFlags is reset only when the user id changes too, so the same user with
     * a new token keeps its one-shot flags.
     */
    private fun updateAccountData(accountData: AccountData) {
        PsnLog.d(TAG, "update accountData if need")
        LoggedIdManager.addSsoId(accountData.userId)

        if (accountData.userToken != this.accountData.value?.userToken) {
            PsnLog.d(TAG, "has different accountData data, update")
            val lastUserId = this.accountData.value?.userId
            _accountData.postValue(accountData)

            if (accountData.userId != lastUserId) {
                PsnLog.d(TAG, "has different userId, reset executedFlags")
                executedFlags.clear()
            }

        }
    }

    /**
     * 删除记忆后更新新记忆提示数量
     */
    private fun updateImpressTipCount(memoryItems: List<MemoryDataUIItem>) {
        // For example, a tip count of 5 with 2 NEW memories deleted becomes 3, and a count of 1
        // with 2 deleted is clamped to 0.
        PsnLog.d(TAG, "updateImpressTipCountIfNeed")
        val impressItems = _newImpressState.value
        if (impressItems == null) {
            PsnLog.d(TAG, "updateImpressTip == null")
            return
        }
        // Tip state -1 is treated as having no tip, so nothing is changed.
        if (impressItems.getTipState() == -1) {
            PsnLog.d(TAG, "mode == NONE")
            return
        }
        val newImpressCount = impressItems.newImpressCount
        if (newImpressCount == 0) {
            PsnLog.d(TAG, "newImpressCount = 0")
            return
        }
        val newMemories = memoryItems.filter { it.status == "NEW" }
        var currentCount = newImpressCount - newMemories.size
        currentCount = if (currentCount < 0) 0 else currentCount
        PsnLog.d(TAG, "currentCount:$currentCount")
        setNewImpressCount(currentCount)
    }

    /**
     * Sets the status of this account's NEW memories to an empty string; nothing happens without
     * an account or user id.
     */
    fun updateMemoryStatusByStatus() {
        PsnLog.d(TAG, "updateMemoryStatusByStatus")
        viewModelScope.launch(dispatcher) {
            _accountData.value?.let {
                it.userId?.let { accountId ->
                    memoryRepository.updateMemoryStatusByStatus(
                        accountId,
                        "NEW", ""
                    )
                }
            }
        }
    }

    /**
     * On success the login state is posted before the data is read; without an ssoid the method
     * returns without updating the account. Otherwise the account is updated and the ssoid is
     * saved under "impress_account_id" if the store was injected.
     */
    internal suspend fun handleLoginResponse(response: AcApiResponse<AcAccountToken>) {
        if (response.isSuccess) {
            _loginState.postValue(LoginState.LoginSuccessState)
            val ssoid = response.data?.ssoid ?: return
            val userToken = response.data!!.accessToken
            val userInfo = response.data!!.deviceId
            updateAccountData(AccountData(ssoid, userToken, userInfo))
            getHistoryStore()?.save(
                "impress_account_id",
                ssoid
            )
        } else {
            // Code -208 only sets the error state. Any other failure shows the network error when
            // offline, or an error state and a toast when online.
            if (response.code != -208) {
                val context = AppContextHolder.appContext
                val hasNetwork = NetworkUtil.isNetworkAvailable(context)
                if (hasNetwork.not()) {
                    _loginState.postValue(LoginState.NoNetworkState)
                    showNetworkError()
                    return
                }
                _loginState.postValue(LoginState.LoginErrorState)
                val warningInfo: String = context.getString(R.string.impress_memory_login_fail)
                UIUtil.showToast(warningInfo)
            } else {
                _loginState.postValue(LoginState.LoginErrorState)
            }
        }
    }

    private fun getHistoryStore(): HistoryStore<String, String>? = processorStatusRepository

    companion object {
        internal const val TAG = "ai.engine.business.impress.AIImpressViewModel"
    }
}
