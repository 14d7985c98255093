/*
 * Shows toasts through one lazily created shared instance and suppresses repeats. Each show call
 * launches on the main dispatcher, where lastText and lastShowTime are read and updated. A toast
 * appears only if its text differs from the last one or 1200 ms have passed, and it replaces any
 * toast still showing.
 */
package com.oplus.persona.common.utils

import android.graphics.drawable.Drawable
import android.widget.Toast
import com.oplus.persona.common.context.AppContextHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmartToast {
    companion object {
        private val lazyInstance = lazy { createInstance() }

        private fun createInstance(): SmartToast {
            return SmartToast()
        }

        val instance: SmartToast
            get() = lazyInstance.value
    }

    private var toast: Toast? = null

    // 记录上次显示的Toast的文本内容
    private var lastText: String = ""

    // 记录上次显示Toast的时间戳
    private var lastShowTime: Long = 0

    fun show(
        text: String,
        duration: Int = Toast.LENGTH_SHORT,
        drawable: Drawable? = null
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // The time is taken when the coroutine runs: the same text sent at 0 ms and 800 ms
            // shows once, and shows again at 1300 ms.
            val currentTime = System.currentTimeMillis()
            // 检查是否应该显示新Toast
            if (text != lastText || (currentTime - lastShowTime) >= 1200) {
                // 取消之前的Toast（如果有正在显示的）
                toast?.cancel()
                toast = Toast.makeText(AppContextHolder.appContext, text, duration).apply {
                    show()
                }
                lastText = text  // 更新上次显示的文本内容
                lastShowTime = currentTime  // 更新上次显示的时间
            }
        }
    }
}
