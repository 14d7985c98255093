/*
 * Runs a memory-creation page: it holds the current account, sends creation and list requests for
 * it, and turns their outcomes into a CreateState LiveData the page observes. updateAccountData
 * fills _accountData, which handleList, submitMemoryCreateRequest and the behavior observer all
 * read, so those calls do nothing useful until an account is set. Results reach the page two ways:
 * the ImpressResultFlow collector started in init sets stage 2 with mapped items, and
 * startBehaviorObserve watches the account's behavior row in the database and maps its error code
 * to stage 4. A staged timer moves the state from 0 to 1 and then to a timeout, and any result or
 * error code cancels it. Typed input is kept both in the inputText field and, through
 * MmkvRepository, under key_input_text.
 */
package com.oplus.persona.ui.impress.viewmodel

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.oplus.persona.ability.dispatcher.scheduler.IoDispatcherProvider
import com.oplus.persona.business.clean.data.repository.MmkvRepository
import com.oplus.persona.business.engine.core.command.request.PersonaAICommandRequester
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.business.engine.impress.data.repository.MemoryQueryRepositoryImpl
import com.oplus.persona.business.engine.impress.data.repository.interfaces.ImpressMemoryDao
import com.oplus.persona.business.engine.impress.processor.request.RequestType
import com.oplus.persona.business.engine.impress.processor.request.RequestTypeRegistry
import com.oplus.persona.business.engine.impress.processor.ImpressRequests
import com.oplus.persona.business.engine.impress.processor.result.ImpressResultFlow
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.UIUtil
import com.oplus.persona.ui.impress.trace.AIImpressDataTracker
import com.oplus.persona.ui.impress.viewmodel.data.CreateImpressErrorInfo
import com.oplus.persona.ui.impress.viewmodel.data.CreateState
import com.oplus.persona.ui.impress.viewmodel.manager.RequestTypeRegistry as MemoryCreationViewModelManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 记忆创建页面的 ViewModel
 *
 */
class MemoryCreationViewModel : ViewModel() {
    /**
     * Replaced on every submission; the previous submission job is cancelled first, so only the
     * latest send is running.
     */
    private var submitJob: Job? = null // 负责提交创建请求
    private var pendingJob: Job? = null
    /**
     * Non-null also serves as the guard that keeps startBehaviorObserve from starting a second
     * observer.
     */
    private var behaviorJob: Job? = null // 负责DB监听
    /**
     * Set on Main by startCreateStateTimer, cleared by cancelCreateStateTimer or by the timer
     * itself after its timeout.
     */
    private var timerJob: Job? = null // 负责定时器
    private var requestId: String? = null

    /**
     * In practice resolved at construction, because init launches observeNewImpressData on this
     * context.
     */
    private val dispatcher by lazy {
        IoDispatcherProvider.getInstance().getCoroutineContext()
    }

    /**
     * Null until updateAccountData; while null, handleList does nothing, a submission only reports
     * "invalid account id", and the behavior observer waits.
     */
    private val _accountData = MutableStateFlow<AccountData?>(null)

    private val _inputTextFlow = MutableStateFlow<String?>(null)
    val inputTextFlow: StateFlow<String?> = _inputTextFlow

    // 输入框文本内容
    var inputText: String = ""
        private set

    // ==== Input 对话框 文本相关 ====
    private val _textEvents = MutableSharedFlow<String>()
    /**
     * No replay: text emitted while nobody collects is dropped.
     */
    val textEvents: SharedFlow<String> = _textEvents

    // ==== 监听空列表相关 ====
    private val _emptyEvents = MutableSharedFlow<Unit>()
    /**
     * Emitted each time a result maps to an empty item list.
     */
    val emptyEvents: SharedFlow<Unit> = _emptyEvents.asSharedFlow()

    // 记录提交的内容
    private var submittedContent: String = ""

    var isInteractive: Boolean = true
        private set

    // 阶段 0：理解输入
    private val _createState = MutableLiveData<CreateState>(CreateState(0))

    /**
     * Stages used here: 0 understanding input, 1 comparing, 2 result with items, 4 error with a
     * code, pollId and request type.
     */
    val createState: LiveData<CreateState> = _createState

    /**
     * Built on first access, which is inside startBehaviorObserve.
     */
    private val repository: ImpressMemoryDao by lazy {
        val roomDatabase =
            MemoryDatabase.getInstance(AppContextHolder.getAppContext())
        MemoryQueryRepositoryImpl(roomDatabase.memoryDao())
    }

    // Poll上报的PollId
    private var pollId: String

    /**
     * pollId starts empty and later changes only to a non-empty behaviorPollId from the behavior
     * row.
     */
    init {
        observeNewImpressData()
        pollId = ""
    }

    /**
     * 方法名称：cancelCreateStateTimer
     * 方法功能：取消定时器，不再更新状态
     */
    fun cancelCreateStateTimer() {
        PsnLog.d(TAG, "CreateStateTimer cancelled")
        // The cancel is posted to Main, so timerJob is still set when this method returns and is
        // cleared only once that coroutine runs.
        viewModelScope.launch(Dispatchers.Main) {
            timerJob?.cancel()
            timerJob = null
        }
    }

    /**
     * Reads the persisted text on IO and emits it on textEvents; an absent key yields an empty
     * string.
     */
    fun getInputText() {
        PsnLog.d(TAG, "getInputText")
        viewModelScope.launch {
            val text = withContext(Dispatchers.IO) {
                MmkvRepository.get(
                    "persona_business", "key_input_text", ""
                )
            }
            _textEvents.emit(text)
        }
    }

    fun loadInputText(): String {
        return inputText
    }

    fun handleCancel() {
        //监测
        PsnLog.d(TAG, "handleCancel")
        AIImpressDataTracker.instance.reportInputCardCancelClick()
    }

    /**
     * The request id is registered as LIST in both registries before the full update is sent, so
     * the behavior observer can later classify that id; with no account nothing is registered or
     * sent.
     */
    fun handleList(isUpdateRemoteData: Boolean, requestId: String) {
        PsnLog.d(TAG, "handleList isUpdateRemoteData:$isUpdateRemoteData")
        viewModelScope.launch(dispatcher) {
            // ====  修改记录请求类型 ====
            _accountData.value?.let {
                RequestTypeRegistry.register(requestId, RequestType.LIST)
                MemoryCreationViewModelManager.registerRequestType(
                    requestId, RequestType.LIST
                )
                ImpressRequests.requestFullUpdate(
                    AppContextHolder.getAppContext(), it, isUpdateRemoteData, requestId
                )
            }
        }
    }

    fun handleSave(content: String, requestId: String) {
        PsnLog.d(TAG) { "handleSave: content: $content" }
        // submitMemoryCreateRequest launches its own job, so this coroutine ends right after
        // scheduling it.
        viewModelScope.launch(Dispatchers.Main) {
            submitMemoryCreateRequest(requestId, content)
        }
    }

    /**
     * A null event counts as an empty list. Every event, empty or not, stops the timer and sets
     * stage 2; an event with no items also fires emptyEvents first.
     */
    private fun observeNewImpressData() {
        viewModelScope.launch(dispatcher) {
            ImpressResultFlow.eventFlow.map {
                val remoteItems = it ?: emptyList()
                ImpressResultDataMapper.instance.buildCategorizedItems(remoteItems)
            }.collect { data ->
                PsnLog.d(TAG, "observeNewImpressData: ${data.size}")
                if (data.isEmpty()) {
                    _emptyEvents.emit(Unit)
                }
                cancelCreateStateTimer()
                setCreateState(CreateState(2, data))

            }
        }
    }

    fun onInputDialogShow(isShow: Boolean) {
        PsnLog.d(TAG, "onInputDialogShow")
        AIImpressDataTracker.instance.reportInputCardExposure(isShow)
    }

    /**
     * 方法功能：将创建状态重置为初始阶段
     */
    private fun resetCreateState() {
        // Direct assignment needs the main thread; the only caller runs inside a Main coroutine.
        _createState.value = CreateState(0)
    }

    /**
     * 还原提交的内容到输入框
     */
    fun restoreSubmittedContent() {
        // An empty submittedContent leaves inputText as it is.
        if (submittedContent.isNotEmpty()) {
            PsnLog.d(TAG, "restoreSubmittedContent")
            inputText = submittedContent
        }
    }

    fun saveInputText(text: String) {
        PsnLog.d(TAG, "saveInputText text:$text")
        // The write is asynchronous, so the "end" log below prints before the value is stored.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                MmkvRepository.put(
                    "persona_business", "key_input_text", text
                )
            }
        }
        PsnLog.d(TAG, "saveUnderstandInfoTime end")
    }

    fun saveSubmittedContent(content: String) {
        PsnLog.d(TAG, "saveSubmittedContent")
        submittedContent = content
    }

    /**
     * 方法名称：setCreateState
     * 方法功能：设置创建步骤
     * 输入参数：state 步骤
     * 返回类型：void
     */
    private fun setCreateState(state: CreateState) {
        PsnLog.i(TAG) { "setCreateState -> $state " }
        // LiveData.value may only be set on the main thread; from any other thread the update is
        // posted to Main and lands later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            _createState.value = state
        } else {
            viewModelScope.launch(Dispatchers.Main) { _createState.value = state }
        }
    }

    suspend fun setErrorStateWhenSubmitCreateContent(resId: Int, requestId: String) {
        // getString, the tracker report and the toast all run on Main.
        withContext(Dispatchers.Main) {
            val errTip = AppContextHolder.getAppContext().getString(resId)
            AIImpressDataTracker.instance.reportInputErrorCardExposure(
                requestId, errTip
            )
            UIUtil.showToast(errTip)
        }
    }

    fun setRequestId(requestId: String) {
        this.requestId = requestId
    }

    /** Whether the input panel takes input; it is off while a submitted memory is being created. */
    fun setInteractive(interactive: Boolean) {
        isInteractive = interactive
    }

    fun setInputText(text: String) {
        inputText = text
    }

    /**
     * 方法功能：从 DB 监听用户行为变化，映射为创建结果后更新创建状态
     * 返回类型：void
     */
    fun startBehaviorObserve() {
        PsnLog.d(TAG, "startBehaviorObserve")
        // This guard stays closed until stopObservingStateChanges nulls behaviorJob.
        if (null != behaviorJob) {
            PsnLog.d(TAG, "startBehaviorObserve already start, return ")
            return
        }
        behaviorJob = viewModelScope.launch {
            // collectLatest: a new account cancels observation of the previous account's row; a
            // null account or userId skips observing.
            _accountData.collectLatest { data ->
                val accountId = data?.userId ?: return@collectLatest
                // drop(1) skips the row that is current when observation starts, so only later
                // writes count; distinctUntilChanged suppresses a repeat of an equal entity.
                repository.getUserBehavior(accountId).asFlow().drop(1).distinctUntilChanged()
                    .map { entity ->
                        // 首次不上报触发
                        PsnLog.d(TAG) { "startBehaviorObserve: accountId: $accountId" }
                        val requestId = entity?.modifyMemoryRequestId ?: ""
                        val requestType = MemoryCreationViewModelManager.getRequestType(
                            requestId
                        ) ?: RequestType.NONE
                        val taskType = entity?.taskType ?: ""
                        PsnLog.d(TAG) { "startBehaviorObserve requestId:$requestId requestType:$requestType taskType: $taskType" }
                        // Only CREATE requests, or QUERY requests whose taskType is
                        // AI_IMPRESSION_CREATE, pass. Anything else, for example an id registered
                        // as LIST, becomes code -1, which the collector ignores.
                        if (requestType != RequestType.CREATE && (requestType != RequestType.QUERY || !isAiImpressionCreate(
                                taskType
                            ))
                        ) {
                            return@map CreateImpressErrorInfo(RequestType.NONE, "", -1)
                        }
                        val newPollId = entity?.behaviorPollId ?: ""
                        val code = entity?.code ?: 0
                        PsnLog.d(TAG, "code:$code")
                        // code 非 0 时终止定时器
                        if (code != 0) {
                            cancelCreateStateTimer()
                        }
                        // An empty behaviorPollId keeps the last known pollId, so the error state
                        // still carries an id.
                        if (newPollId.isNotEmpty()) {
                            pollId = newPollId
                        }
                        CreateImpressErrorInfo(requestType, pollId, code)
                    }.collect { info ->
                        // 根据结果码更新为错误状态
                        when (info.code) {
                            -1 -> PsnLog.d(TAG, " IGNORE")
                            0 -> PsnLog.d(TAG, " request success")
                            3000904 -> setCreateState(
                                CreateState(4, 3000904, info.pollId, info.requestType)
                            )

                            3000901 -> setCreateState(
                                CreateState(4, 3000901, info.pollId, info.requestType)
                            )

                            3000902 -> setCreateState(
                                CreateState(4, 3000902, info.pollId, info.requestType)
                            )

                            else -> {
                                setCreateState(
                                    CreateState(4, 3000002, info.pollId, info.requestType)
                                )
                                restoreSubmittedContent()
                            }
                        }
                    }
            }
        }
    }

    private fun isAiImpressionCreate(taskType: String): Boolean {
        return taskType == "AI_IMPRESSION_CREATE"
    }

    override fun onCleared() {
        PsnLog.d(TAG) { "onCleared" }
        // Cancels the submission, behavior observer and timer jobs.
        stopObservingStateChanges()
        super.onCleared()
    }

    /**
     * 方法名称 ：startCreateStateTimer
     * 方法功能 ：开启分阶段定时器，更新 UI 状态
     * 返回类型 ：void
     */
    fun startCreateStateTimer() {
        PsnLog.d(TAG, "startPageStatusTimer")

        // 直接开始阶段1：理解输入 (Understand)
        PsnLog.d(TAG, "CreateStateTimer start phase 1: understand")
        // This runs before the running-timer check, so a second call while the timer runs still
        // shows stage 0 but keeps the earlier timer schedule.
        setCreateState(CreateState(0))

        viewModelScope.launch(Dispatchers.Main) {
            if (timerJob?.isActive == true) {
                PsnLog.d(TAG, "startPageStatusTimer has running job, return")
                return@launch
            }
            // 启动新定时器

            resetCreateState()

            // Runs on IO and relies on setCreateState to post to Main. Unless cancelled, stage 1
            // appears 22 s after start and stage 4 with code 3000001 at 322 s.
            timerJob = viewModelScope.launch(Dispatchers.IO) {
                delay(22000L)
                // 阶段2：正在进行比对 (Compare)
                PsnLog.d(TAG, "CreateStateTimer start phase 2: compare")
                setCreateState(CreateState(1))
                delay(300000L)

                setCreateState(CreateState(4, 3000001))
                PsnLog.d(TAG, "CreateStateTimer Timeout phase 2 triggered")

                // 超时后清理 Job，Timer 自行结束
                timerJob = null
            }
        }
    }


    private fun stopObservingStateChanges() {
        PsnLog.d(TAG) { "stopObservingStateChanges" }
        // Each job is cancelled and nulled, which also reopens the startBehaviorObserve guard.
        submitJob?.cancel()
        submitJob = null
        pendingJob?.cancel()
        pendingJob = null
        behaviorJob?.cancel()
        behaviorJob = null
        cancelCreateStateTimer()
    }

    private fun submitMemoryCreateRequest(requestId: String, content: String) {
        PsnLog.d(TAG) { "submitMemoryCreateRequest start" }
        // Cancelling here keeps overlapping submissions from both reporting.
        submitJob?.cancel()
        submitJob = viewModelScope.launch {
            _accountData.value?.let { data ->
                runCatching {
                    // Registered as CREATE before sending, so a behavior row that carries this
                    // request id passes the observer's filter.
                    RequestTypeRegistry.register(requestId, RequestType.CREATE)
                    MemoryCreationViewModelManager.registerRequestType(
                        requestId, RequestType.CREATE
                    )
                    PsnLog.d(TAG) { "submitMemoryCreateRequest content is $content requestId：$requestId" }
                    val response = ImpressRequests.updateByTag(
                        AppContextHolder.getAppContext(), data, content, requestId
                    )
                    // The requester returns a failed send as Error instead of throwing it.
                    if (response is PersonaAICommandRequester.Response.Error) error(response.message)
                }.getOrElse { e ->
                    AIImpressDataTracker.instance.reportInputErrorCardExposure(
                        requestId, "" + e.message
                    )
                    cancelCreateStateTimer()
                    setCreateState(CreateState(4, 3000002, pollId, RequestType.CREATE))
                    restoreSubmittedContent()
                }
            } ?: run {
                // With no account only a tracker report is made; the state and timer are left as
                // they are.
                AIImpressDataTracker.instance.reportInputErrorCardExposure(
                    requestId, "invalid account id"
                )
            }
        }
    }

    fun updateAccountData(accountData: AccountData) {
        PsnLog.d(TAG) { "updateAccountData account id is: ${accountData.userId}" }
        // A new value restarts the behavior observer's collectLatest block for this account.
        _accountData.value = accountData

    }

    companion object {
        const val TAG: String = "ai.engine.business.impress.MemoryCreationViewModel"
    }
}
