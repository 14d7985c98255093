package com.oplus.persona.ui.setting

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.oplus.persona.business.engine.config.ConfigRegistry
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.impress.data.repository.MemoryQueryRepositoryImpl
import com.oplus.persona.common.context.AppContextHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State of the persona settings screen: the two switches (persona engine, deep thinker
 * agreement), the dialogs, the archive labels and the common-info summary. The switch work lives
 * in the extension functions of this package.
 */
class PersonaSettingViewModel : ViewModel() {

    data class PersonaUiEnableState(val isEngineEnabled: Boolean = false, val isAgreed: Boolean = false)

    data class DialogState(
        val isTurnOffDialogShowing: Boolean = false,
        val isAgreementDialogShowing: Boolean = false
    )

    enum class CommonInfoStatus { NONE, TO_BE_ADDED, TO_BE_UPDATED }

    data class CommonInfo(val status: CommonInfoStatus = CommonInfoStatus.NONE, val dataCount: Int = 0)

    data class UiState(
        val enableState: PersonaUiEnableState = PersonaUiEnableState(),
        val dialogState: DialogState = DialogState(),
        val labels: List<String> = emptyList(),
        val commonInfo: CommonInfo = CommonInfo()
    )

    companion object {
        private const val OBSERVER_KEY = "PersonaSettingFragment"

        /** Provider of the scene service that answers "query_personal_info_result". */
        fun commonInfoUri(): Uri = Uri.parse("content://com.coloros.sceneservice.personalinfo")
    }

    val uiState = MutableStateFlow(UiState())

    init {
        ConfigRegistry.addObserver(OBSERVER_KEY) { refresh() }
        viewModelScope.launch {
            val accountId = withContext(Dispatchers.IO) { queryAccountId() } ?: return@launch
            val tags = MemoryQueryRepositoryImpl(MemoryDatabase.getInstance(AppContextHolder.appContext).memoryDao())
                .getMemoryTags(accountId).asFlow()
            MemoryTagLabelsFlow(tags)
                .catch { onMemoryTagsError(it) }
                .collect(LabelsCollector(this@PersonaSettingViewModel))
        }
    }

    override fun onCleared() {
        super.onCleared()
        ConfigRegistry.removeObserver(OBSERVER_KEY)
    }

    /** Re-reads both switches and the common info. */
    fun refresh() {
        viewModelScope.launch {
            onPersonaEngineSwitchChange()
            onDeepThinkerSwitchChange()
            onCommonInfoChange()
        }
    }

    fun setEngineEnabled(enabled: Boolean) {
        uiState.update { it.copy(enableState = it.enableState.copy(isEngineEnabled = enabled)) }
        viewModelScope.launch { changePersonaEngineSwitch(enabled) }
    }

    fun setAgreed(agreed: Boolean) {
        uiState.update { it.copy(enableState = it.enableState.copy(isAgreed = agreed)) }
        viewModelScope.launch { changeDeepThinkerSwitch(agreed) }
    }

    fun setTurnOffDialogShowing(showing: Boolean) {
        uiState.update { it.copy(dialogState = it.dialogState.copy(isTurnOffDialogShowing = showing)) }
    }

    fun setAgreementDialogShowing(showing: Boolean) {
        uiState.update { it.copy(dialogState = it.dialogState.copy(isAgreementDialogShowing = showing)) }
    }

    /** The engine was turned on with the agreement already given: open the unset sources. */
    fun onEngineTurnedOn() {
        viewModelScope.launch { openSourceSwitchOnIo() }
    }

    /** The agreement was accepted: open the unset sources and the memory source. */
    fun onAgreementAccepted() {
        viewModelScope.launch { openMemorySourceSwitchOnIo() }
    }

    suspend fun getPersonaEngineSwitch(): Boolean = withContext(Dispatchers.IO) { queryPersonaEngineSwitch() }

    suspend fun getDeepThinkerSwitch(): Boolean = withContext(Dispatchers.IO) { queryDeepThinkerSwitch() }

    suspend fun getCommonInfo(): CommonInfo = withContext(Dispatchers.IO) { queryCommonInfo() }

    suspend fun setPersonaEngineSwitch(isSwitchOn: Boolean) = withContext(Dispatchers.IO) {
        writePersonaEngineSwitch(isSwitchOn)
    }

    suspend fun setDeepThinkerSwitch(isSwitchOn: Boolean) = withContext(Dispatchers.IO) {
        writeDeepThinkerSwitch(isSwitchOn)
    }
}
