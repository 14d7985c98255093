package com.oplus.oss.common.ai.ui.setting

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garberex.appcompat.clickablespan.COUIClickableSpan
import com.oplus.oss.R
import com.oplus.oss.StatementActivity
import com.oplus.oss.common.utils.ContextUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Each statement page, opened with the pageType its caller sends, shows its links and each opens its page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS")
class StatementPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private lateinit var content: TextView

    @Before
    fun setUp() {
        ContextUtils.attachContext(app)
    }

    /** The page's links in text order, each with the text it covers. */
    private fun open(type: Class<out Activity>, pageType: String): List<Pair<String, COUIClickableSpan>> {
        activity = Robolectric.buildActivity(type, Intent(app, type).putExtra("pageType", pageType)).setup().get()
        content = activity.findViewById(R.id.license_content)
        // the two AI pages read and parse their asset off the main thread
        val end = System.currentTimeMillis() + 5000
        while (content.text.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        val text = content.text as Spanned
        return text.getSpans(0, text.length, COUIClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
            .map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() to it }
    }

    private fun click(span: COUIClickableSpan): Intent? {
        span.onClick(content)
        ShadowLooper.idleMainLooper()
        return shadowOf(activity).nextStartedActivity
    }

    private fun assertSystemStatementPage(intent: Intent?) {
        assertEquals("com.coloros.bootreg.activity.statementpage", intent!!.action)
        assertEquals("com.coloros.bootreg", intent.`package`)
        assertEquals(2, intent.getIntExtra("statement_intent_flag", 0))
    }

    private fun assertPrivacyPage(intent: Intent?) {
        assertEquals(DomesticStatementActivity::class.java.name, intent!!.component!!.className)
        assertEquals("privacyPolicy", intent.getStringExtra("pageType"))
    }

    @Test
    fun domesticPagesLinkTheSystemNoticeTheAccountNoticeAndThePrivacyPage() {
        val links = open(DomesticStatementActivity::class.java, "privacyPolicy")
        assertEquals(listOf("Privacy Notice", "HeyTap Account SDK Privacy Notice"), links.map { it.first })
        assertSystemStatementPage(click(links[0].second))
        // the account notice is a web page: network access is asked for first
        assertEquals(null, click(links[1].second))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertTrue(web.getStringExtra("webView_url")!!.startsWith("https://account.example/"))

        val protocolLinks = open(DomesticStatementActivity::class.java, "userProtocol")
        assertEquals(listOf("AI Search Privacy Notice"), protocolLinks.map { it.first })
        assertPrivacyPage(click(protocolLinks[0].second))
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun domesticPrivacyPageInChinaLinksTheLocalizedNames() {
        val links = open(DomesticStatementActivity::class.java, "privacyPolicy")
        assertEquals(listOf(app.getString(R.string.privacy_policy), app.getString(R.string.heytap_account_privacy_policy)),
            links.map { it.first })
        assertSystemStatementPage(click(links[0].second))
        assertEquals(listOf(app.getString(R.string.ai_personal_information_policy)),
            open(DomesticStatementActivity::class.java, "userProtocol").map { it.first })
    }

    @Test
    fun exportPagesLinkTheSystemNoticeAndThePrivacyPage() {
        val links = open(ExportStatementActivity::class.java, "privacyPolicy")
        assertEquals(listOf("Privacy Notice"), links.map { it.first })
        assertSystemStatementPage(click(links[0].second))

        val protocolLinks = open(ExportStatementActivity::class.java, "userProtocol")
        assertEquals(listOf("AI Search Privacy Notice"), protocolLinks.map { it.first })
        assertPrivacyPage(click(protocolLinks[0].second))
    }

    @Test
    fun statementPrivacyPageLinksTheSystemNoticeThreeTimes() {
        val links = open(StatementActivity::class.java, "privacyPolicy")
        assertEquals(listOf("Privacy Notice", "Privacy Notice", "Privacy Notice"), links.map { it.first })
        links.forEach { assertSystemStatementPage(click(it.second)) }
    }
}
