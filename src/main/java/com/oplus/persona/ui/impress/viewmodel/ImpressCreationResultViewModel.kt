/*
 * Holds the creation result list for the screen and passes it to the base class only when it
 * differs from the last list received, so repeated identical data is skipped. Account updates go
 * straight to the base `setAccount`.
 */
package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.viewmodel.data.ViewTypeItem

/**
 * 印象创建结果 ViewModel
 *
 * @description 负责管理印象创建结果界面的状态，支持通过设置新数据动态刷新展示内容。
 *
 * ## 职责
 *  - 通过 [setCreationResultData] 接收新的印象维度结果数据，更新 UI
 *  - 通过 [updateAccountData] 更新账号数据，供业务层使用
 */
internal class ImpressCreationResultViewModel : BaseImpressResultViewModel() {

    /** 印象创建数据 */
    private var creationResults: List<ViewTypeItem> = listOf()

    /** 用于 UI 展示的印象创建结果列表副本 */
    val resultItemsCopy: List<ViewTypeItem>
        get() = resultItems.toList()

    /**
     * 设置印象创建结果数据，替换当前所有展示内容
     *
     * @param resultData 新的印象维度结果列表
     */
    fun setCreationResultData(resultData: List<ViewTypeItem>) {
        PsnLog.d(TAG, "setCreationResultData size:${resultData.size}")
        // List `!=` compares elements with `equals`, not identity, so a new list holding equal
        // items counts as the same and is skipped.
        if (resultData != creationResults) {
            creationResults = resultData
            replaceResultItems(resultData)
        } else {
            PsnLog.d(TAG, "setCreationResultData, data is the same")
        }
    }

    /**
     * 更新账号数据
     *
     * @param accountData 新的账号数据
     */
    fun updateAccountData(accountData: AccountData) {
        PsnLog.d(TAG, "updateAccountData")
        setAccount(accountData)
    }

    companion object {
        private const val TAG = "ImpressCreationResultViewModel"
    }
}
