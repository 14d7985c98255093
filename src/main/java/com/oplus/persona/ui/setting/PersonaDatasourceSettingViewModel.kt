/*
 * Exposes the data-source package names as LiveData and reads or writes each package's enabled
 * switch, with every EngineConfigManager call made on the IO dispatcher. The list is reloaded
 * whenever ConfigRegistry notifies the observer registered at construction. onCleared removes that
 * observer under the same key.
 */
package com.oplus.persona.ui.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oplus.persona.business.engine.config.ConfigRegistry
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.setting.trace.SettingDataTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 数据源配置ViewModel（androidx.lifecycle）
 */
class PersonaDatasourceSettingViewModel : ViewModel() {

    companion object

    private val switchKeys = MutableLiveData<List<String>>()

    init {
        // The key must match the one passed to removeObserver in onCleared. No load happens here,
        // so switchKeys holds no value until loadSwitchKeys is called or the registry sends a
        // notification.
        ConfigRegistry.addObserver("PersonaSettingViewModel") {
            loadSwitchKeys()
        }
    }

    override fun onCleared() {
        super.onCleared()
        ConfigRegistry.removeObserver("PersonaSettingViewModel")
    }

    fun getSwitchKeys(): LiveData<List<String>> = switchKeys

    /**
     * Suspends the caller while the lookup runs on IO, so it must be called from a coroutine.
     */
    suspend fun isDatasourceSwitchOn(packageName: String): Boolean {
        return withContext(Dispatchers.IO) {
            EngineConfigManager.isDataSourceEnabled(packageName)
        }
    }

    fun loadSwitchKeys() {
        PsnLog.info("PersonaSettingViewModel", "getSwitchKey")
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { EngineConfigManager.allSourcePackages }
            // postValue hands the list to the main thread; if several loads post before it runs,
            // observers see only the latest list.
            switchKeys.postValue(list)
        }
    }

    fun setDatasourceSwitch(packageName: String, isSwitchOn: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The tracking event is recorded before the switch is persisted. The launch
                // returns at once, so callers are not told when the write finishes.
                SettingDataTracker.getInstance().traceAlbumSwitch(AppContextHolder.getAppContext(), packageName, isSwitchOn)
                EngineConfigManager.setDataSourceSwitch(packageName, isSwitchOn)
            }
        }
    }

}
