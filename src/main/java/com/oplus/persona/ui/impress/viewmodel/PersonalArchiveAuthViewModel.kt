package com.oplus.persona.ui.impress.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PersonalArchiveAuthViewModel : ViewModel() {
    companion object {
        private const val TAG = "PersonalArchiveAuthViewModel"
    }

    /**
     * Holds the deep-thinker switch first and the app-level engine switch second; it is set once
     * at construction, and observers get null instead of a pair if that read fails.
     */
    private val mutableSwitchStates = MutableLiveData<Pair<Boolean, Boolean>>()
    val switchStates: LiveData<Pair<Boolean, Boolean>> = mutableSwitchStates

    init {
        // Runs in a standalone IO scope rather than viewModelScope, so the initial load is not
        // tied to this ViewModel's clearing.
        CoroutineScope(Dispatchers.IO).launch {
            initData()
        }
    }

    /**
     * Reads both switches in turn and posts them together, so observers never see one updated
     * without the other.
     */
    private suspend fun initData() {
        withContext(Dispatchers.IO) {
            runCatching {
                val deepThinkerSwitch = getDeepThinkerSwitch()
                val personaEngineSwitch = getPersonaEngineSwitch()
                // postValue is used because this runs off the main thread.
                mutableSwitchStates.postValue(deepThinkerSwitch to personaEngineSwitch)
            }.onFailure {
                PsnLog.instance.error(TAG, "initData ", it)
                mutableSwitchStates.postValue(null)
            }
        }
    }

    /**
     * Fire-and-forget: no result or error is reported back to the UI.
     */
    fun tryOpenSourceSwitch() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                EngineConfigManager.openUninitializedSources()
            }
        }
    }

    /**
     * Only writes the new state; switchStates is not refreshed, so it keeps the pair read at
     * construction.
     */
    fun changeDeepThinkerSwitch(isSwitchOn: Boolean) {
        viewModelScope.launch {
            PsnLog.instance.info(TAG, "changeDeepThinkerSwitch to $isSwitchOn")
            setDeepThinkerSwitch(isSwitchOn)
        }
    }

    private suspend fun getDeepThinkerSwitch(): Boolean {
        return withContext(Dispatchers.IO) {
            EngineConfigManager.isDeepThinkerSwitchOn()
        }
    }

    private suspend fun setDeepThinkerSwitch(isSwitchOn: Boolean) {
        return withContext(Dispatchers.IO) {
            EngineConfigManager.setDeepThinkerSwitch(isSwitchOn)
        }
    }


    /**
     * Same as the deep-thinker setter, but for the app-level switch that backs the second pair
     * element.
     */
    fun changePersonaEngineSwitch(isSwitchOn: Boolean) {
        viewModelScope.launch {
            PsnLog.instance.info(TAG, "changePersonaEngineSwitch to $isSwitchOn")
            setPersonaEngineSwitch(isSwitchOn)
        }
    }

    private suspend fun getPersonaEngineSwitch(): Boolean {
        return withContext(Dispatchers.IO) {
            EngineConfigManager.isAppSwitchOn()
        }
    }

    private suspend fun setPersonaEngineSwitch(isSwitchOn: Boolean) {
        return withContext(Dispatchers.IO) {
            EngineConfigManager.setAppSwitch(isSwitchOn)
        }
    }
}
