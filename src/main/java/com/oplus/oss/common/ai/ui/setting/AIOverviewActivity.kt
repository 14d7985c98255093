/*
 * Shows a scrollable page that describes the AI search enhancement service and includes a tappable
 * privacy policy phrase in its text. onCreate picks a dark or light theme, sets the layout and
 * calls initView. initView sets the scroll view's top padding from the toolbar's measured height
 * and fills the text view with the span from buildContentTextSpan. Tapping the phrase opens the
 * "privacyPolicy" statement page through AiAskStatementManager.
 */
package com.oplus.oss.common.ai.ui.setting

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.garberex.appcompat.clickablespan.COUIClickableSpan
import com.garberex.appcompat.darkmode.COUIDarkModeUtil
import com.garberex.appcompat.scrollview.COUIScrollView
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.BaseActivity
import com.oplus.oss.common.ai.util.StatusBarStyleUtil
import com.oplus.oss.common.ai.util.ToolbarHelper

class AIOverviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView, so the inflated layout uses the chosen night or
        // day style.
        if (COUIDarkModeUtil.isNightMode(this)) {
            setTheme(R.style.AppNoTitleDarkTheme)
        } else {
            setTheme(R.style.AppNoTitleTheme)
        }
        setContentView(R.layout.activity_overview)
        initView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            // The home item closes the screen here and never reaches the superclass handler.
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initView() {
        setTitle(R.string.ai_search)

        val contentView = findViewById<COUIScrollView>(R.id.contentView)
        StatusBarStyleUtil.applyStatusBarStyle(this)
        ToolbarHelper.setupToolbarDefault(this, object : ToolbarHelper.MeasuredCallback {
            override fun onMeasured(measuredHeight: Int) {
                // The top padding is the measured toolbar height plus a fixed dimension, so
                // content starts below the toolbar. For example, a 120 px toolbar plus 24 px gives
                // 144 px.
                val toolbarHeight =
                    measuredHeight + resources.getDimensionPixelSize(R.dimen.category_top_padding)
                contentView?.apply {
                    setPadding(0, toolbarHeight, 0, 0)
                    // With clipToPadding off, content that scrolls up is still drawn in the padded
                    // area behind the toolbar.
                    clipToPadding = false
                }
            }
        })
        contentView?.let {
            ViewCompat.setNestedScrollingEnabled(it, true)
        }

        val textView = findViewById<TextView>(R.id.contentTv)
        textView?.text = buildContentTextSpan()
        // The clickable span only receives taps once LinkMovementMethod is set.
        textView?.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun buildContentTextSpan(): SpannableString {
        val policy = getString(R.string.ai_personal_information_policy)
        // The policy phrase is formatted into the second string, so the same text appears in
        // content and indexOf can find it.
        val content = getString(R.string.ai_enhancement_service_data_source) +
                "\n\n" + getContent(policy)

        val contentSpan = SpannableString(content)
        // The span covers only the first occurrence of the policy phrase, and this relies on the
        // formatted text containing it.
        val start = contentSpan.indexOf(policy)
        val end = start + policy.length

        contentSpan.setSpan(object : COUIClickableSpan(this@AIOverviewActivity) {
            override fun onClick(widget: View) {
                clickPolicy()
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return contentSpan
    }

    private fun clickPolicy() {
        AiAskStatementManager.startStatementActivity(
            this@AIOverviewActivity,
            "privacyPolicy"
        )
    }

    private fun getContent(policy: String): String {
        return getString(R.string.ai_enhancement_service_close, policy)
    }

}
