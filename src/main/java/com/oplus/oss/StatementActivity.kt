/*
 * Shows a privacy policy or user protocol page read from bundled HTML assets, choosing the file by
 * device brand and by the pageType intent extra. onCreate sets pageType before calling setContent.
 * setContent reads the asset and converts the HTML to styled text. For the privacy policy only, it
 * makes chosen occurrences of "Privacy Notice" clickable, and tapping one opens the system
 * statement page through clickPolicy.
 */
package com.oplus.oss

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.garberex.appcompat.clickablespan.COUIClickableSpan
import com.garberex.appcompat.scrollview.COUIScrollView
import com.oplus.oss.common.ai.ui.BaseActivity
import com.oplus.oss.common.ai.util.StatusBarStyleUtil
import com.oplus.oss.common.ai.util.ToolbarHelper
import com.oplus.oss.common.ai.util.htmlparse.EncodedStringValue
import com.oplus.oss.common.ai.util.htmlparse.HtmlConverter
import com.oplus.oss.common.utils.BrandUtils
import com.oplus.oss.common.utils.DmpLog

class StatementActivity : BaseActivity() {
    private var pageType = "privacyPolicy"
    /**
     * Zero-based ordinals of the "Privacy Notice" occurrences that become links; for example, 26
     * marks the 27th occurrence in the text.
     */
    private val linkPositions = intArrayOf(26, 30, 32)

    /**
     * Launches an explicit statement-page intent. If the target cannot be started, the exception
     * is logged and the user stays on this page.
     */
    fun clickPolicy() {
        val intent = Intent("com.coloros.bootreg.activity.statementpage").apply {
            `package` = "com.coloros.bootreg"
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("statement_intent_flag", 2)
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            DmpLog.error(TAG, "start statementpage error ${e.message}")
        }
    }

    /**
     * Depends on pageType, so it gives the intended file only after onCreate has read the extra.
     * Any value other than privacyPolicy selects the protocol file.
     */
    fun getStatementName(): String {
        val isOnePlus = BrandUtils.getBrand() == "OnePlus"
        DmpLog.debug(TAG, "getStatementName isOnePlus = $isOnePlus pageType = $pageType")
        return if (isOnePlus) {
            if (pageType == "privacyPolicy") "one_plus_policy.html" else "one_plus_protocol.html"
        } else {
            if (pageType == "privacyPolicy") "colors_policy.html" else "colors_protocol.html"
        }
    }

    /**
     * Reads the asset in one read into a buffer sized by available(). A read that returns zero or
     * less yields an empty string, and the page then renders blank.
     */
    fun readStatementHtml(): String {
        return resources.assets.open("statement/${getStatementName()}").use { stream ->
            val buffer = ByteArray(stream.available())
            val available = stream.read(buffer)
            if (available > 0) {
                EncodedStringValue(106, buffer).getString()
            } else {
                ""
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_policy_activity)
        val scrollView = findViewById<COUIScrollView>(R.id.scrollView)
        StatusBarStyleUtil.applyStatusBarStyle(this)
        ToolbarHelper.setupToolbarDefault(this, object : ToolbarHelper.MeasuredCallback {
            // Pads the scroll view by the toolbar height plus a margin so the text starts below
            // the toolbar. Clip-to-padding is turned off so the content can scroll under the
            // toolbar.
            override fun onMeasured(measuredHeight: Int) {
                val topPadding = measuredHeight + resources.getDimensionPixelSize(R.dimen.category_top_padding)
                scrollView?.apply {
                    setPadding(0, topPadding, 0, 0)
                    setClipToPadding(false)
                }
            }
        })
        title = ""
        if (scrollView != null) {
            ViewCompat.setNestedScrollingEnabled(scrollView, true)
        }
        // A missing extra falls back to the privacy policy page.
        pageType = intent.getStringExtra("pageType") ?: "privacyPolicy"
        setContent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean{
        // Home closes the page; all other items go to the base class.
        if(item.itemId == android.R.id.home){
            finish()
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    fun setContent() {
        val htmlString = readStatementHtml()
        val spannedText = HtmlConverter.fromHtml(htmlString, 0)
        val spannableText = SpannableString(spannedText)
        if (pageType == "privacyPolicy") {
            // Walk the occurrences of "Privacy Notice"; only those whose ordinal is in linkPositions become clickable
            var startIndex = 0
            var index = 0
            // Stops after 33 occurrences or when no further match is found. startIndex moves past
            // each match, so matches never overlap. Example: the 27th match has index 26 and gets
            // a span, while the 28th does not.
            while (index < 33) {
                val targetString = spannableText.toString()
                val startMarker = "Privacy Notice"
                val position = targetString.indexOf(startMarker, startIndex)
                val position2 = position + startMarker.length
                if (position != -1) {
                    if (index in linkPositions) {
                        val clickSpan = COUIClickableSpan(this)
                        clickSpan.setStatusBarClickListener {
                            clickPolicy()
                        }
                        spannableText.setSpan(clickSpan, position, position2, 33)
                    }
                    index++
                    startIndex = position2
                } else {
                    break
                }
            }
        }
        findViewById<TextView?>(R.id.license_content)?.apply {
            text = spannableText
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    companion object {
        private const val TAG = "StatementActivity"
    }
}
