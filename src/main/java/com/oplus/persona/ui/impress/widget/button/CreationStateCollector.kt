/*
 * Turns each CreationState from the flow it collects into calls on MemoryCreationUiController.
 * Loading turns loading on, and Success and Error turn it off. Success also closes the bottom
 * sheet, and Error shows its message as a toast when the message isn't blank. Idle changes
 * nothing.
 */
package com.oplus.persona.ui.impress.widget.button

import com.oplus.persona.common.log.Logger
import com.oplus.persona.common.utils.UIUtil
import kotlinx.coroutines.flow.FlowCollector

/**
 * CreationState 收集器
 *
 * 职责：
 * - 负责处理 CreationState 变化，并更新相应的 UI 状态
 * - 通过 handleState 方法根据不同的状态执行对应操作
 */
internal class CreationStateCollector(
    private val controller: MemoryCreationUiController,
) : FlowCollector<CreationState> {
    companion object {
        /**
         * This is the same tag the controller uses, so logs from both appear under one filter.
         */
        private const val TAG = "ai.engine.business.impress.CreateMemoryController"
    }

    override suspend fun emit(value: CreationState) {
        handleState(value)
    }

    /**
     * 处理 CreationState 的变化，并更新相应的状态
     *
     * @param state 当前的创建状态
     */
    private fun handleState(state: CreationState) {
        when (state) {
            CreationState.Idle -> {
                //Nothing need to do
            }

            is CreationState.Loading -> {
                controller.setLoading(true)
            }

            is CreationState.Success -> {
                Logger.debug(TAG) { "memory creation state success" }
                // 停止加载
                controller.setLoading(false)
                // dismissBottomSheet also tells the view model that the sheet was released.
                controller.dismissBottomSheet()
            }

            is CreationState.Error -> {
                controller.setLoading(false)
                // A blank or whitespace-only message shows no toast, but loading has already been
                // cleared.
                state.message.takeIf {
                    it.isNotBlank()
                }?.let {
                    UIUtil.showToast(it)
                }
            }
        }
    }
}
