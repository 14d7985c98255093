/*
 * Lets the view's alpha fade its ShadowDrawable background by converting the float alpha to 0–255,
 * so 0.5 becomes 127.
 */
package com.oplus.persona.ui.impress.widget.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

class ShadowBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    companion object {
        private const val TAG = "ShadowBackgroundView"
    }

    private fun applyBackgroundAlpha(alpha: Int) {
        (background as? ShadowDrawable)?.setAlpha(alpha)
    }

    // 返回true，透明度由setAlpha同步到background处理
    override fun onSetAlpha(alpha: Int): Boolean {
        // Returning true tells View that alpha is handled here, so it is not applied again to the
        // drawing.
        return true
    }

    override fun setAlpha(alpha: Float) {
        super.setAlpha(alpha)
        applyBackgroundAlpha((alpha * 255).toInt())
    }
}
