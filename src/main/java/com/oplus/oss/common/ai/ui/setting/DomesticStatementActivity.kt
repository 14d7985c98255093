/*
 * Shows one of three legal statement pages (privacy policy, user protocol or open source
 * licenses), chosen by the "pageType" intent extra. onCreate applies the theme and toolbar
 * padding, stores pageType, then calls setContent. setContent reads an HTML or plain asset on an
 * IO coroutine and turns it into a SpannableString, with clickable spans laid over known link
 * phrases. Back on the main thread it fills the license_group layout: header views go in at fixed
 * indices, the body goes into license_content, and footer views are appended. The locale decides
 * both the asset file and the link phrases, the brand decides the company and contact strings, and
 * loadJob is cancelled in onDestroy.
 */
package com.oplus.oss.common.ai.ui.setting

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat

import com.garberex.appcompat.clickablespan.COUIClickableSpan
import com.garberex.appcompat.contextutil.COUIContextUtil
import com.garberex.appcompat.darkmode.COUIDarkModeUtil
import com.garberex.appcompat.scrollview.COUIScrollView
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.BaseActivity
import com.oplus.oss.common.ai.util.StatusBarStyleUtil
import com.oplus.oss.common.ai.util.ToolbarHelper
import com.oplus.oss.common.ai.util.htmlparse.EncodedStringValue
import com.oplus.oss.common.ai.util.htmlparse.HtmlConverter
import com.oplus.oss.common.utils.BrandUtils
import com.support.appcompat.R as SupportR

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DomesticStatementActivity : BaseActivity() {
    companion object {
        private const val LINE_SPACING = 1.1f
        private const val TITLE_FONT_SIZE = 16f
        private const val CONTENT_FONT_SIZE = 14f
        /**
         * Cap for the repeated-search loop in getCompanyPrivacyNoticeIndex: searching stops once
         * the counter passes 7, so at most eight searches run and the eighth match is the one
         * linked.
         */
        private const val PRIVACY_NOTICE_INDEX = 7
        private const val COUNTRY_TW = "TW"
        private const val COUNTRY_HK = "HK"
        private const val COUNTRY_CN = "CN"
        private const val COUNTRY_EN = "EN"
        /**
         * Locales whose link phrases come from string resources; any other result of getCountry
         * ("EN") uses the hard-coded English phrases.
         */
        private val validCountry = listOf(COUNTRY_TW, COUNTRY_HK, COUNTRY_CN)
        /**
         * Insert positions inside license_group for header views. Each is added at the next free
         * index, so headers end up above what the layout already contains, in the order they were
         * added.
         */
        private const val CHILE_VIEW_INDEX_ZERO = 0
        private const val CHILE_VIEW_INDEX_ONE = 1
        private const val CHILE_VIEW_INDEX_TWO = 2
        private const val CHILE_VIEW_INDEX_THREE = 3
    }

    private fun setContent() {
        // The asset read and span building run on Dispatchers.IO, and only the view updates switch
        // to Main. onDestroy cancels this job, so the Main block is not entered once cancellation
        // happens before the switch.
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            val content = loadContent()
            withContext(Dispatchers.Main) {
                // Any pageType other than the two known strings falls through to the license page.
                when (pageType) {
                    "privacyPolicy" -> {
                        setPrivacyPolicyContent(content)
                    }
                    "userProtocol" -> {
                        setUserProtocolContent(content)
                    }
                    else -> {
                        setOpenLicenseContent(content)
                    }
                }
            }
        }
    }

    /**
     * License text is the raw asset content, so the two leading newlines are the only gap between
     * the inserted title and the body.
     */
    internal fun setOpenLicenseContent(content: SpannableString) {
        val licenseGroup = findViewById<LinearLayout>(R.id.license_group)!!
        val title = createTitleTextView("Open source licenses")

        val licenseContent = findViewById<TextView>(R.id.license_content)
        licenseContent?.text = "\n\n" + content

        licenseGroup.addView(title, CHILE_VIEW_INDEX_ZERO)
    }

    /**
     * Builds the header as title, update date, then the body with its bold reading notice. The
     * protocol content with its privacy-notice link goes into license_content, and the contact
     * view is appended last.
     */
    internal fun setUserProtocolContent(content: SpannableString) {
        val licenseGroup = findViewById<LinearLayout>(R.id.license_group)!!
        val title = getString(R.string.ai_user_protocol)
        val titleTextView = createTitleTextView(title)
        val updateDate =
            createTextView("\n\n${getString(R.string.user_protocol_update_date)}" + "\n\n")
        val bodyText = createTextView(getBodyText())
        licenseGroup.addView(titleTextView, CHILE_VIEW_INDEX_ZERO)
        licenseGroup.addView(updateDate, CHILE_VIEW_INDEX_ONE)
        licenseGroup.addView(bodyText, CHILE_VIEW_INDEX_TWO)

        val licenseContent = findViewById<TextView>(R.id.license_content)
        licenseContent?.text = content
        licenseContent?.movementMethod = LinkMovementMethod.getInstance()

        val contact =
            createTextView(
                getBrandsText(
                    R.string.oppo_user_protocol_contact,
                    R.string.realme_user_protocol_contact
                )
            )
        // Without LinkMovementMethod the URL and email spans added by Linkify would show but not
        // react to taps.
        contact.movementMethod = LinkMovementMethod.getInstance()
        Linkify.addLinks(contact, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
        licenseGroup.addView(contact)
    }

    /**
     * Builds four headers (title, a blue "download" line that exports the page, creation time and
     * company info). The body goes into license_content, then contact, company, address and
     * postcode are appended in that order.
     */
    internal fun setPrivacyPolicyContent(content: SpannableString) {
        val licenseGroup = findViewById<LinearLayout>(R.id.license_group)!!
        val title = getString(R.string.ai_personal_information_policy)
        val titleTextView = createTitleTextView(title)
        val download = createTextView("\n\n${getString(R.string.ai_download)}").apply {
            setTextColor(Color.BLUE)
            setOnClickListener {
                downloadPrivacyPolicy(it)
            }
        }
        val createTime =
            createTextView("\n${getString(R.string.privacy_policy_create_time)}")

        val companyInfo =
            createTextView(
                "\n\n${
                    getBrandsText(
                        R.string.oppo_privacy_policy_company_info,
                        R.string.realme_privacy_policy_company_info
                    )
                }"
            )

        // Indices must be added in increasing order; adding index 2 before 1 would make later
        // inserts shift the earlier views.
        licenseGroup.addView(titleTextView, CHILE_VIEW_INDEX_ZERO)
        licenseGroup.addView(download, CHILE_VIEW_INDEX_ONE)
        licenseGroup.addView(createTime, CHILE_VIEW_INDEX_TWO)
        licenseGroup.addView(companyInfo, CHILE_VIEW_INDEX_THREE)

        val licenseContent = findViewById<TextView>(R.id.license_content)
        licenseContent?.text = content
        licenseContent?.movementMethod = LinkMovementMethod.getInstance()
        licenseContent?.let { Linkify.addLinks(it, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES) }

        val contact =
            createTextView(
                getBrandsText(
                    R.string.oppo_privacy_policy_contact,
                    R.string.realme_privacy_policy_contact
                )
            )
        // Company, address and postcode lines are end-aligned, unlike the start-aligned default
        // used by createTextView.
        val company =
            createTextView(
                getBrandsText(
                    R.string.oppo_privacy_policy_company,
                    R.string.realme_privacy_policy_company
                ), View.TEXT_ALIGNMENT_VIEW_END
            )
        val address =
            createTextView(
                getBrandsText(
                    R.string.oppo_privacy_policy_address,
                    R.string.realme_privacy_policy_address
                ), View.TEXT_ALIGNMENT_VIEW_END
            )
        val postCode =
            createTextView(
                getBrandsText(
                    R.string.oppo_privacy_policy_postcode,
                    R.string.realme_privacy_policy_postcode
                ), View.TEXT_ALIGNMENT_VIEW_END
            )
        contact.movementMethod = LinkMovementMethod.getInstance()
        Linkify.addLinks(contact, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
        licenseGroup.addView(contact)
        licenseGroup.addView(company)
        licenseGroup.addView(address)
        licenseGroup.addView(postCode)
    }

    /**
     * Case-sensitive comparison of the brand against a single literal; any other returned value
     * selects the first (oppoRes) resource.
     */
    private fun getBrandsText(oppoRes: Int, realMeRes: Int): String {
        return if (BrandUtils.getBrand() == "Realme") {
            getString(realMeRes)
        } else {
            getString(oppoRes)
        }
    }

    /**
     * Privacy and protocol pages convert the HTML asset and add clickable spans. Every other page
     * wraps the asset text unchanged.
     */
    private fun loadContent(): SpannableString {
        if (pageType == "privacyPolicy") {
            val spannableString = SpannableString(HtmlConverter.fromHtml(getContentFromAsset(), 0))
            val privacyPolicyLinkText = getCompanyPrivacyPolicyLinkText()
            // For zh locales this is the first match of the phrase. Otherwise it is a later
            // repeated match, and -1 if there are too few matches, in which case no company link
            // is added.
            val index = getCompanyPrivacyNoticeIndex(spannableString, privacyPolicyLinkText)
            if (index != -1) {
                val span = COUIClickableSpan(this)
                // Tapping the phrase opens the company statement page through
                // AiAskStatementManager.
                span.setStatusBarClickListener {
                    AiAskStatementManager.startCompanyStatementPage(this)
                }
                spannableString.setSpan(
                    span,
                    index,
                    index + privacyPolicyLinkText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            val heytapAccountLinkText = getHeytapAccountLinkText()
            // Only the first occurrence of the account SDK phrase becomes clickable; later copies
            // stay plain text.
            val heytapAccountStartIndex = spannableString.toString().indexOf(heytapAccountLinkText)
            if (heytapAccountStartIndex != -1) {
                val span = COUIClickableSpan(this)
                span.setStatusBarClickListener {
                    AiAskStatementManager.startHeytepAccountPrivacyPolicyPage(this)
                }
                spannableString.setSpan(
                    span,
                    heytapAccountStartIndex,
                    heytapAccountStartIndex + heytapAccountLinkText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            return spannableString
        } else if (pageType == "userProtocol") {
            val spannableString = SpannableString(HtmlConverter.fromHtml(getContentFromAsset(), 0))
            val privacyNoticeLinkText = getPrivacyNoticeLinkText()
            // The first mention of the privacy notice in the protocol reopens this activity in
            // "privacyPolicy" mode.
            val privacyStartIndex = spannableString.toString().indexOf(privacyNoticeLinkText)
            if (privacyStartIndex != -1) {
                val span = COUIClickableSpan(this)
                span.setStatusBarClickListener {
                    AiAskStatementManager.startStatementActivity(
                        this,
                        "privacyPolicy"
                    )
                }
                spannableString.setSpan(
                    span, privacyStartIndex,
                    privacyStartIndex + privacyNoticeLinkText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            return spannableString
        }
        // Plain asset text, with no HTML conversion and no spans.
        return SpannableString(getContentFromAsset())
    }

    private fun getCompanyPrivacyPolicyLinkText(): String {
        return if (validCountry.contains(getCountry())) {
            getString(R.string.privacy_policy)
        } else {
            "Privacy Notice"
        }
    }

    /**
     * Non-zh trace: start is 0 and counter is 0. Each pass searches from start+1 and then
     * increments the counter, and the loop breaks when the counter reaches 8. With ten matches the
     * eighth is returned; with five, the sixth search yields -1, the loop ends, and -1 is
     * returned. A match at position 0 is never counted because the first search starts at 1.
     */
    private fun getCompanyPrivacyNoticeIndex(
        spannableString: SpannableString,
        privacyPolicyLinkText: String
    ): Int {
        var privacyLinkStartIndex = -1
        if (validCountry.contains(getCountry())) {
            privacyLinkStartIndex = spannableString.toString().indexOf(privacyPolicyLinkText)
        } else {
            // Step through repeated occurrences of the link text, up to PRIVACY_NOTICE_INDEX + 1 of them
            privacyLinkStartIndex = 0
            var index = 0
            while (privacyLinkStartIndex != -1) {
                if (index > PRIVACY_NOTICE_INDEX) break
                privacyLinkStartIndex =
                    spannableString.toString().indexOf(privacyPolicyLinkText, privacyLinkStartIndex + 1)
                index++
            }
        }
        return privacyLinkStartIndex
    }

    private fun getHeytapAccountLinkText(): String {
        return if (validCountry.contains(getCountry())) {
            getString(R.string.heytap_account_privacy_policy)
        } else {
            "HeyTap Account SDK Privacy Notice"
        }
    }

    private fun getPrivacyNoticeLinkText(): String {
        return if (validCountry.contains(getCountry())) {
            getString(R.string.ai_personal_information_policy)
        } else {
            "AI Search Privacy Notice"
        }
    }

    /**
     * The reading notice is passed as a format argument into the brand's company string, and the
     * first place it appears in the result is then bolded.
     */
    private fun getBodyText(): CharSequence {
        val readingNotice = getString(R.string.user_protocol_reading_notice)
        val fullText = if (BrandUtils.getBrand() == "Realme") {
            getString(R.string.realme_user_protocol_company, readingNotice)
        } else {
            getString(R.string.oppo_user_protocol_company, readingNotice)
        }

        val spannableString = SpannableString(fullText)
        val boldText = readingNotice
        val boldTextStartIndex = spannableString.toString().indexOf(boldText)
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            boldTextStartIndex,
            boldTextStartIndex + boldText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     * Same sizing as body text, but with a medium bold typeface and the preference title color.
     * Used only through createTitleTextView.
     */
    private fun createBoldTextView(text: String, alignment: Int = View.TEXT_ALIGNMENT_VIEW_START): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textSize = CONTENT_FONT_SIZE
            setTextColor(getColor(SupportR.color.coui_preference_title_color))
            textAlignment = alignment
            setText(text)
            setLineSpacing(0f, LINE_SPACING)
            setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
        }
    }

    /**
     * Body text color comes from the couiColorPrimaryNeutral theme attribute, with
     * Color.TRANSPARENT passed as the fallback. LINE_SPACING 1.1 is a multiplier with no extra
     * spacing added.
     */
    private fun createTextView(content: CharSequence, alignment: Int = View.TEXT_ALIGNMENT_VIEW_START): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textSize = CONTENT_FONT_SIZE
            setTextColor(
                COUIContextUtil.getAttrColor(
                    this@DomesticStatementActivity,
                    SupportR.attr.couiColorPrimaryNeutral,
                    Color.TRANSPARENT
                )
            )
            setLineSpacing(0f, LINE_SPACING)
            textAlignment = alignment
            text = content
        }
    }

    /**
     * Overrides the bold view's start alignment and 14sp size with centered 16sp text.
     */
    private fun createTitleTextView(text: String): TextView {
        val title = createBoldTextView(text)
        title.textAlignment = View.TEXT_ALIGNMENT_CENTER
        title.textSize = TITLE_FONT_SIZE
        return title
    }

    /**
     * Reads the whole asset with a single read into a buffer sized by available(), then decodes
     * the bytes with EncodedStringValue. An empty string is returned when that read yields
     * nothing.
     */
    private fun getContentFromAsset(): String {
        resources.assets.open("statement/${getStatementName()}")
            .use { inputStream ->
                val size = inputStream.available()
                val buffer = ByteArray(size)
                if (inputStream.read(buffer) > 0) {
                    // 106 is the IANA charset number of UTF-8
                    return EncodedStringValue(106, buffer).string
                }
            }
        return ""
    }

    /**
     * Example: pageType "userProtocol" in a zh-HK locale gives "user_protocol_hk.html", and in an
     * English locale gives "user_protocol_en.html". The license page always reads the
     * extension-less "notice".
     */
    private fun getStatementName(): String {
        return if (pageType == "privacyPolicy") {
            "privacy_notice_${getCountry().lowercase(Locale.ROOT)}.html"
        } else if (pageType == "userProtocol") {
            "user_protocol_${getCountry().lowercase(Locale.ROOT)}.html"
        } else {
            "notice"
        }
    }


    /**
     * zh-TW gives "TW", zh-CN gives "CN", zh-SG gives "EN" through the else branch, and en-US
     * gives "EN" because the language check comes first.
     */
    private fun getCountry(): String {
        val language = Locale.getDefault().language
        val country = Locale.getDefault().country
        return when {
            language != "zh" -> COUNTRY_EN
            country == COUNTRY_TW -> COUNTRY_TW
            country == COUNTRY_HK -> COUNTRY_HK
            country == COUNTRY_CN -> COUNTRY_CN
            else -> COUNTRY_EN
        }
    }

    /**
     * Joins the text of each license_group child, in display order, with a newline after each. It
     * writes the result to a .txt file named after the privacy-notice link phrase, for example "AI
     * Search Privacy Notice.txt" in non-zh locales, replacing any earlier file of that name, then
     * shows a toast.
     */
    private fun downloadPrivacyPolicy(view: View) {
        val builder = StringBuilder()
        val licenseGroup = findViewById<LinearLayout>(R.id.license_group)!!
        for (i in 0 until licenseGroup.childCount) {
            val childView = licenseGroup.getChildAt(i)
            val textView = childView as TextView
            builder.append(textView.text).append("\n")
        }
        // Target folder is "Download" under the external storage root, created with any missing
        // parents.
        val dir = File(Environment.getExternalStorageDirectory(), "Download")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "${getPrivacyNoticeLinkText()}.txt")
        if (file.exists()) {
            file.delete()
        }
        val printWriter = PrintWriter(FileWriter(file))
        printWriter.println(builder.toString())
        printWriter.close()
        Toast.makeText(this, R.string.download_privacy_policy_toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Home closes the page and returns false rather than passing the item on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is chosen before setContentView so that the inflated layout and
        // theme-attribute colors use the night or day variant.
        if (COUIDarkModeUtil.isNightMode(this)) {
            setTheme(R.style.AppNoTitleDarkTheme)
        } else {
            setTheme(R.style.AppNoTitleTheme)
        }
        setContentView(R.layout.activity_ask_statement)
        val scrollView = findViewById<COUIScrollView>(R.id.scrollView)
        StatusBarStyleUtil.applyStatusBarStyle(this)
        // Once the toolbar height is known, the scroll view is padded by that height plus
        // category_top_padding. clipToPadding false lets content scroll up under the toolbar
        // instead of being cut at the padding edge.
        ToolbarHelper.setupToolbarDefault(this, object : ToolbarHelper.MeasuredCallback {
            override fun onMeasured(measuredHeight: Int) {
                val topPadding =
                    measuredHeight + resources.getDimensionPixelSize(R.dimen.category_top_padding)
                scrollView?.let {
                    it.setPadding(0, topPadding, 0, 0)
                    it.clipToPadding = false
                    setContentWidth(it)
                }
            }
        })
        title = ""
        scrollView?.let { ViewCompat.setNestedScrollingEnabled(it, true) }
        // A missing extra defaults to the privacy policy page, and pageType must be set before
        // setContent reads it.
        pageType = intent.getStringExtra("pageType") ?: "privacyPolicy"
        setContent()
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

    /**
     * Written in onCreate, then read by loadContent and getStatementName on the IO thread and by
     * setContent's when on the main thread.
     */
    internal var pageType = "privacyPolicy"
    /**
     * Holds the content-loading coroutine so that onDestroy can cancel it; set to null afterwards.
     */
    private var loadJob: Job? = null
}
