/*
 * Shows one of three statement pages, chosen by the pageType intent extra: a privacy notice, a
 * user agreement or open source licenses. onCreate sets the theme, the layout and the toolbar
 * padding, reads pageType, then calls setContent. setContent reads the matching asset on an IO
 * coroutine via loadContent and switches to the main thread to fill the layout. Each page builder
 * inserts generated TextViews into the license_group container around the license_content text,
 * with brand-specific strings chosen through BrandUtils. pageType must be set before setContent
 * runs, since the asset name, the parsing and the layout all branch on it.
 */
package com.oplus.oss.common.ai.ui.setting

import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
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
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExportStatementActivity : BaseActivity() {
    companion object {
        /**
         * Sizes are in sp, because the TextView textSize property scales with the user's font
         * setting.
         */
        private const val TITLE_FONT_SIZE = 16f
        private const val CONTENT_FONT_SIZE = 14f
        
        // 通用常量
        private const val PRIVACY_NOTICE_INDEX = 24
        /**
         * Line spacing multiplier passed to setLineSpacing with zero extra pixels, so each line is
         * 1.1 times the font's normal height.
         */
        private const val LINE_SPACING = 1.1f
        
        // 视图索引常量
        private const val CHILE_VIEW_INDEX_ZERO = 0
        private const val CHILE_VIEW_INDEX_ONE = 1
        private const val CHILE_VIEW_INDEX_TWO = 2
        private const val CHILE_VIEW_INDEX_THREE = 3
    }
    /**
     * Chooses the asset, the parsing and the layout. onCreate overwrites it from the intent extra,
     * and any value other than privacyPolicy or userProtocol gives the license page.
     */
    var pageType: String = "privacyPolicy"
    private val urlPattern = Pattern.compile("https?://[^\\s)]+")
    /**
     * Kept so onDestroy can cancel the load, because the coroutine runs in a standalone scope that
     * does not end with the activity.
     */
    private var loadJob: Job? = null
    
    // 创建标准 TextView 的通用方法
    private fun createTextView(
        text: CharSequence,
        alignment: Int = View.TEXT_ALIGNMENT_VIEW_START
    ): TextView {
        // Plain body text: full width, wrapped height, colour from the couiColorPrimaryNeutral
        // theme attribute, with 0 passed as the fallback colour.
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            textSize = CONTENT_FONT_SIZE
            setTextColor(
                COUIContextUtil.getAttrColor(
                    this@ExportStatementActivity,
                    com.support.appcompat.R.attr.couiColorPrimaryNeutral,
                    0
                )
            )
            setLineSpacing(0f, LINE_SPACING)
            textAlignment = alignment
            setText(text)
        }
    }
    
    // 创建粗体 TextView 的通用方法
    private fun createBoldTextView(
        text: String,
        alignment: Int = View.TEXT_ALIGNMENT_VIEW_START
    ): TextView {
        // Same layout and spacing as createTextView, but coloured from a fixed colour resource and
        // drawn in a medium bold sans-serif face for headings.
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            textSize = CONTENT_FONT_SIZE
            setTextColor(getColor(com.support.appcompat.R.color.coui_preference_title_color))
            textAlignment = alignment
            this.text = text
            setLineSpacing(0f, LINE_SPACING)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        }
    }
    
    // 创建标题 TextView 的通用方法
    private fun createTitleTextView(text: String): TextView {
        // Centres the bold heading and enlarges it from 14 to 16 sp.
        return createBoldTextView(text, View.TEXT_ALIGNMENT_CENTER).apply {
            textSize = TITLE_FONT_SIZE
        }
    }
    
    // 获取品牌相关的文本资源
    private fun getBrandsText(oppoRes: Int, oneplusRes: Int, realmeRes: Int): String {
        // Any brand value other than the two matched strings, including unknown ones, falls back
        // to the first resource.
        return when (BrandUtils.getBrand()) {
            "OnePlus" -> getString(oneplusRes)
            "Realme" -> getString(realmeRes)
            else -> getString(oppoRes)
        }
    }
    
    // 获取公司隐私声明索引的通用方法：返回第 PRIVACY_NOTICE_INDEX + 1 次出现的位置，不足时返回 -1
    private fun getCompanyPrivacyNoticeIndex(spannable: SpannableString, index: String): Int {
        // Trace: each pass searches from one past the last hit. Passes 1 to 25 run and the check
        // stops the 26th, so charIndex ends on the 25th hit, or on -1 as soon as a search misses.
        var charIndex = 0
        var loopCount = CHILE_VIEW_INDEX_ZERO
        while (charIndex != -1) {
            if (loopCount++ > PRIVACY_NOTICE_INDEX) break
            charIndex = spannable.toString().indexOf(index, charIndex + 1)
        }
        return charIndex
    }

    /**
     * Runs on the IO dispatcher from setContent. It reads the asset for pageType and returns text
     * with any link span attached, leaving all view work to the main thread.
     */
    private fun loadContent(): SpannableString {
        return when (pageType) {
            "privacyPolicy" -> {
                val content = getContentFromAsset()
                SpannableString(HtmlConverter.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)).apply {
                    // Only that one occurrence becomes tappable. If the text has fewer
                    // occurrences, no span is added and the page still shows.
                    val index = getCompanyPrivacyNoticeIndex(this, "Privacy Notice")
                    if (index != -1) {
                        val clickableSpan = COUIClickableSpan(this@ExportStatementActivity).apply {
                            setStatusBarClickListener {
                                // Tapping hands off to AiAskStatementManager to open the company
                                // statement page.
                                AiAskStatementManager.startCompanyStatementPage(this@ExportStatementActivity)
                            }
                        }
                        // Exclusive bounds keep the span from spreading to text inserted at either
                        // edge.
                        setSpan(
                            clickableSpan,
                            index,
                            index + "Privacy Notice".length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
            "userProtocol" -> {
                val content = getContentFromAsset()
                SpannableString(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)).apply {
                    // Unlike the privacy branch, this uses the first occurrence, and tapping
                    // reopens this screen with pageType privacyPolicy.
                    val index = toString().indexOf("AI Search Privacy Notice")
                    if (index != -1) {
                        val clickableSpan = COUIClickableSpan(this@ExportStatementActivity).apply {
                            setStatusBarClickListener {
                                AiAskStatementManager.startStatementActivity(this@ExportStatementActivity, "privacyPolicy")
                            }
                        }
                        setSpan(
                            clickableSpan,
                            index,
                            index + "AI Search Privacy Notice".length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
            else -> {
                // License text is shown as read, without HTML parsing.
                SpannableString(getContentFromAsset())
            }
        }
    }

    private fun setContent() {
        // Reading and parsing happen off the main thread. View updates must run on Main, so the
        // result is handed back through withContext.
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            val spannableString = loadContent()
            withContext(Dispatchers.Main) {
                // This branch matches loadContent and getStatementName, so each page layout
                // receives the content loaded for it.
                when (pageType) {
                    "privacyPolicy" -> setPrivacyPolicyContent(spannableString)
                    "userProtocol" -> setUserProtocolContent(spannableString)
                    else -> setOpenLicenseContent(spannableString)
                }
            }
        }
    }

    private fun getContentFromAsset(fileName: String? = null): String {
        val actualFileName = fileName ?: getStatementName()
        // Assets live under statement/, and use closes the stream even if reading throws.
        return resources.assets.open("statement/" + actualFileName).use {
            // A single read fills a buffer sized by available(). For an empty file, read returns
            // -1 and the method yields an empty string instead of decoding.
            val bytes = ByteArray(it.available())
            val lenght = it.read(bytes)
            if (lenght > 0) EncodedStringValue(106, bytes).string else ""
        }
    }

    /**
     * Builds the agreement's intro sentence by inserting the reading notice into the brand's
     * company text, then bolds the notice where it lands.
     */
    private fun getBodyText(): CharSequence {
        val noticeText = getString(R.string.user_protocol_reading_notice_export)
        
        // 根据品牌选择合适的消息文本
        val fullText = when (BrandUtils.getBrand()) {
            "OnePlus" -> getString(R.string.oneplus_user_protocol_company_export, noticeText)
            "Realme" -> getString(R.string.realme_user_protocol_company_export, noticeText)
            else -> getString(R.string.oppo_user_protocol_company_export, noticeText)
        }
        val spannableString = SpannableString(fullText)
        
        // The bold range starts at the notice's first occurrence in the full text and covers its
        // length.
        fullText.indexOf(noticeText).let { startIndex ->
            val endIndex = startIndex + noticeText.length
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD),
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        return spannableString
    }

    private fun setOpenLicenseContent(spannableString: SpannableString) {
        // The !! makes a missing license_group fail here. All three page builders depend on this
        // container.
        val parentView = findViewById<LinearLayout>(R.id.license_group)!!
        val title = "Open source licenses"

        // 创建标题视图
        val titleView = createTitleTextView(title)

        // 设置内容到 TextView
        findViewById<TextView>(R.id.license_content)?.apply {
            // The string template calls toString, so any spans are dropped and the license shows
            // as plain text after two blank lines.
            text = "\n\n$spannableString"
        }

        // Index 0 puts the title above every existing child of license_group.
        parentView.addView(titleView, CHILE_VIEW_INDEX_ZERO)
    }

    private fun setPrivacyPolicyContent(spannableString: SpannableString) {
        val parentView = findViewById<LinearLayout>(R.id.license_group)!!
        
        // These are inserted at indexes 0 to 3 in array order, so title, update time, creation
        // time and company info sit above the children already in license_group.
        val introViews = arrayOf(
            // 标题视图
            createTitleTextView(getString(R.string.ai_personal_information_policy)),
            // 更新时间视图
            createTextView("\n\n" + getString(R.string.privacy_policy_update_time_export)),
            // 创建时间视图
            createTextView(getString(R.string.privacy_policy_create_time_export)),
            // 公司信息视图
            createTextView(
                "\n\n" + getBrandsText(
                    R.string.oppo_privacy_policy_company_info_export,
                    R.string.oneplus_privacy_policy_company_info_export,
                    R.string.realme_privacy_policy_company_info_export
                )
            )
        )
        
        // 添加所有引言视图到父容器
        for ((index, view) in introViews.withIndex()) {
            parentView.addView(view, index)
        }

        // 设置主要内容
        findViewById<TextView>(R.id.license_content)?.apply {
            text = spannableString
            // Without this movement method, taps would not reach the clickable Privacy Notice span
            // set in loadContent.
            movementMethod = LinkMovementMethod.getInstance()
        }

        // 添加联系方式
        addContactSection(parentView)
        
        // 添加额外内容
        addAdditionalPrivacyContent(parentView)
    }

    private fun addContactSection(parentView: LinearLayout) {
        // 创建联系方式文本视图
        val contactText = getBrandsText(
            R.string.oppo_privacy_policy_contact_export,
            R.string.oneplus_privacy_policy_contact_export,
            R.string.realme_privacy_policy_contact_export
        )
        
        val contactView = createTextView(contactText).apply {
            movementMethod = LinkMovementMethod.getInstance()
            // Only text matching urlPattern becomes links here.
            Linkify.addLinks(this, urlPattern, null)
        }
        
        parentView.addView(contactView)
    }

    private fun addAdditionalPrivacyContent(parentView: LinearLayout) {
        // 获取并添加隐私声明内容 2
        val content2 = getContentFromAsset("ai_privacy_notice2.html")
        val spannableString2 = SpannableString(
            HtmlConverter.fromHtml(content2, Html.FROM_HTML_MODE_LEGACY)
        )
        val textView2 = createTextView(spannableString2)
        parentView.addView(textView2)
        
        // 如果是 OnePlus 品牌，添加特定内容
        if (BrandUtils.getBrand() == "OnePlus") {
            val titleView = createBoldTextView(getString(R.string.oneplus_privacy_policy_title_usa_export))
            parentView.addView(titleView)
            
            val text = createTextView(
                "\n" + getString(R.string.oneplus_privacy_policy_content_usa_export)
            ).apply {
                movementMethod = LinkMovementMethod.getInstance()
                Linkify.addLinks(this, urlPattern, null)
            }
            parentView.addView(text)
        }
    }

    private fun setUserProtocolContent(spannableString: SpannableString) {
        // 获取父容器视图
        val parentView = findViewById<LinearLayout>(R.id.license_group)!!
        
        // Title, update date and the bolded intro text go to positions 0 to 2, above existing
        // children.
        val introViews = arrayOf(
            // 标题视图
            createTitleTextView(getString(R.string.ai_user_protocol)),
            // 更新日期视图
            createTextView("\n\n${getString(R.string.user_protocol_update_date_export)}\n\n"),
            // 注册声明视图
            createTextView(getBodyText())
        )
        
        // 将所有引言视图添加到父容器中
        introViews.forEachIndexed { index, view ->
            parentView.addView(view, index)
        }
        
        // 设置主要内容
        findViewById<TextView>(R.id.license_content)?.apply {
            text = spannableString
        }
        findViewById<TextView>(R.id.license_content)?.apply {
            // Needed so the AI Search Privacy Notice span responds to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        val text = createTextView("\n" + getBrandsText(
            R.string.oppo_user_protocol_contact_export,
            R.string.oneplus_user_protocol_contact_export,
            R.string.realme_user_protocol_contact_export
        ))

        text.apply {
            movementMethod = LinkMovementMethod.getInstance()
            // Here links come from Linkify's built-in web address and email detection rather than
            // urlPattern.
            Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
        }
        parentView.addView(text)
    }
    private fun getStatementName(): String{
        // Asset names under statement/. Every other pageType reads the file named notice.
        return when (pageType) {
            "privacyPolicy" -> "ai_privacy_notice.html"
            "userProtocol" -> "ai_user_protocol.html"
            else -> "notice"
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is chosen before setContentView so the inflated layout picks up day or night
        // colours.
        if (COUIDarkModeUtil.isNightMode(this)) {
            setTheme(R.style.AppNoTitleDarkTheme)
        } else {
            setTheme(R.style.AppNoTitleTheme)
        }
        setContentView(R.layout.activity_ask_statement)
        val privacyScrollView = findViewById<COUIScrollView>(R.id.scrollView)
        StatusBarStyleUtil.applyStatusBarStyle(this)
        ToolbarHelper.setupToolbarDefault(this,object : ToolbarHelper.MeasuredCallback{
            override fun onMeasured(height: Int) {
                // Top padding equals the measured toolbar height plus category_top_padding, so the
                // first line starts below the toolbar. With clipToPadding off, content still draws
                // beneath the toolbar while scrolling.
                val additionalPadding = height + resources.getDimensionPixelSize(com.oplus.oss.R.dimen.category_top_padding)
                privacyScrollView?.let {
                    it.setPadding(0, additionalPadding, 0, 0)
                    // 允许内容绘制到 padding 区域
                    it.clipToPadding = false
                    setContentWidth(it)
                }
            }
        })
        setTitle("")
        privacyScrollView?.let { ViewCompat.setNestedScrollingEnabled(it, true) }
        // A missing extra falls back to the privacy notice. It must be set before setContent,
        // which reads it.
        pageType = intent.getStringExtra("pageType") ?: "privacyPolicy"
        setContent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return false
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Cancelling stops a pending load from continuing after the activity is gone. The job is
        // cleared before the superclass teardown.
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

}
