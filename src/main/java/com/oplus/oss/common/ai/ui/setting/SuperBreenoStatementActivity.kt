/*
 * Shows one of four legal statement pages in a WebView, picked by the "pageType" intent extra, and
 * exposes a small JavaScript bridge to that page. onCreate applies the theme and layout, reads the
 * page type and calls setContent. setContent configures the WebView, loads the URL built from
 * language, path and protocol version, and installs back handling and the scroll divider. Each
 * scroll passes scrollY to updateView, which first fades the divider line in and then widens it by
 * shrinking its side margins. Page scripts reach downloadContent, getNightModeStyle, isNightMode
 * and openDeeplink through the interface object named "Android".
 */
package com.oplus.oss.common.ai.ui.setting

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.net.toUri
import com.garberex.appcompat.darkmode.COUIDarkModeUtil
import com.google.android.material.appbar.AppBarLayout
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.BaseActivity
import com.oplus.oss.common.ai.util.StatusBarStyleUtil
import com.oplus.oss.common.ai.util.ToolbarHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.aisearch.SuperBrennoSettingData
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.util.Locale

/**
 * Shows the user protocol and privacy statement pages in a WebView.
 */
class  SuperBreenoStatementActivity : BaseActivity() {

    companion object {
        private const val TAG = "SuperBreenoStatementActivity"
        /**
         * Settings.System key read by getNightModeStyle.
         */
        private const val KEY_DARK_MODE_STYLE = "DarkMode_style_key"
        private const val BASE_URL = "https://static-bot.example/"
        private const val BASE_URL_TEST = "https://bot-h5-test.example/ai-daily/static-pages/"
    }

    /**
     * Cached divider layout params; they stay null if the view is missing or its params are not
     * AppBarLayout params, and then updateView changes only alpha.
     */
    private var mDividerParam: AppBarLayout.LayoutParams? = null
    private var mDividerLine: View? = null
    /**
     * Pixel values loaded from dimensions in setScrollDivider; they stay zero until that runs.
     */
    private var mDividerAlphaChangeOffset = 0
    private var mDividerWidthChangeOffset = 0
    private var mDividerLineMargin = 0
    private lateinit var webView: WebView

    /**
     * Replaced in onCreate from the intent before setContent reads it through path.
     */
    private var pageType = "privacyPolicy"

    /**
     * Get custom title
     */
    private val customTitle: String
        get() = when (pageType) {
            "userProtocol" -> getString(R.string.user_protocol)
            "collectPersonalInfo" -> getString(R.string.ai_ask_collect_personal_information)
            "thirdPartInfo" -> getString(R.string.ai_ask_third_party_information)
            "privacyPolicy" -> getString(R.string.ai_xiaobu_privacy_notice_simple)
            else -> ""
        }

    /**
     * Alpha is the scroll offset divided by mDividerAlphaChangeOffset, clamped to 0..1. With an
     * offset of 100, scrollY 50 gives 0.5 and scrollY 150 gives 1.
     */
    private fun getDividerAlphaRatio(currentOffset: Float): Float {
        val ratio = currentOffset / this.mDividerAlphaChangeOffset
        return if (ratio > 1.0f) {
            1.0f
        } else if (ratio < 0.0f) {
            0.0f
        } else {
            ratio
        }
    }

    /**
     * The width stage starts only where the alpha stage ends. With offsets 100 and 50, scrollY 80
     * gives 0, scrollY 125 gives 0.5 and scrollY 200 gives 1.
     */
    private fun getDividerWidthRatio(currentOffset: Float): Float {
        val ratio =
            (currentOffset - this.mDividerAlphaChangeOffset) / this.mDividerWidthChangeOffset
        return if (ratio > 1.0f) {
            1.0f
        } else if (ratio < 0.0f) {
            0.0f
        } else {
            ratio
        }
    }

    /**
     * Get language tags
     */
    private val language: String
        get() {
            val language = Locale.getDefault().language
            val country = Locale.getDefault().country
            // Any locale whose language is not "zh" resolves to "en".
            if (language != "zh" || country == null) {
                return "en"
            }
            // Each hash branch rechecks the exact string, so any other country, even one with a
            // matching hash, falls through to "en".
            when (country.hashCode()) {
                2155 -> if (country == "CN") {
                    return "cn"
                }
                2307 -> if (country == "HK") {
                    return "hk"
                }
                2691 -> if (country == "TW") {
                    return "tw"
                }
            }
            return "en"
        }

    /**
     * Path segment of the current page type
     */
    private val path: String
        get() = when (pageType) {
            "userProtocol" -> "user"
            "collectPersonalInfo" -> "info_collect"
            "thirdPartInfo" -> "info_share"
            "privacyPolicy" -> "privacy"
            else -> ""
        }

    /**
     * Concatenated url address
     */
    private val url: String
        get() {
            val language = this.language
            val protocolVersion = SuperBrennoSettingData.getProtocolVersion()

            // Example: language "cn", path "privacy" and version 3 give "legal/cn/privacy/v3.html"
            // under BASE_URL. An unknown pageType gives an empty path segment.
            val desUrl = BASE_URL + "legal/" + language + "/" + path + "/v" + protocolVersion + ".html"
            DmpLog.debug(TAG, "desUrl = $desUrl")
            return desUrl
        }

    private fun setContent() {
        val userAgent = webView.settings.userAgentString
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.allowContentAccess = false
        // Appends a suffix to the platform user agent rather than replacing it.
        val customUserAgent = "$userAgent aiSearch/"
        settings.userAgentString = customUserAgent
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()
        // Registered before loadUrl, so the first loaded page can already call this activity's
        // @JavascriptInterface methods as "Android".
        webView.addJavascriptInterface(this@SuperBreenoStatementActivity, "Android")
        webView.setBackgroundColor(0)
        webView.loadUrl(url)
        // Any download the page starts is handed to whichever app handles a VIEW intent for its
        // URL.
        webView.setDownloadListener(DownloadListener { url, _, _, _, _ ->
            startActivity(Intent("android.intent.action.VIEW", url.toUri()))
        })
        this.setScrollDivider()
        // Back walks the WebView history first and finishes only when none is left.
        // onOptionsItemSelected repeats this for the toolbar home button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Needs setContentView to have run, since it looks up the divider view.
     */
    private fun setScrollDivider() {
        mDividerLineMargin = resources.getDimensionPixelOffset(R.dimen.common_margin)
        mDividerAlphaChangeOffset =
            resources.getDimensionPixelOffset(R.dimen.line_alpha_range_change_offset)
        mDividerWidthChangeOffset =
            resources.getDimensionPixelOffset(R.dimen.line_width_range_count_height)
        mDividerLine = findViewById(R.id.divider_line)
        mDividerParam = mDividerLine?.layoutParams as? AppBarLayout.LayoutParams
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            this.updateView(scrollY.toFloat())
        }
    }

    /**
     * Side margins shrink from mDividerLineMargin to zero as the width ratio goes from 0 to 1.
     * With a margin of 32 and a ratio of 0.5, each side gets 16. Top and bottom margins are kept.
     */
    private fun updateView(currentOffset: Float) {
        val lineRatio = getDividerAlphaRatio(currentOffset)
        val lineWidthRatio = getDividerWidthRatio(currentOffset)
        mDividerLine?.let { it ->
            mDividerParam?.let {
                val lp = it
                lp.setMargins(
                    (this.mDividerLineMargin * (1 - lineWidthRatio)).toInt(), lp.topMargin,
                    (this.mDividerLineMargin * (1 - lineWidthRatio)).toInt(), lp.bottomMargin
                )
            }
            // Reassigning the params makes the view lay out again with the new margins.
            it.layoutParams = this.mDividerParam
            it.alpha = lineRatio
        }
    }

    /**
     * Support js to download files
     */
    @JavascriptInterface
    @Suppress("unused")
    @Throws(IOException::class)
    fun downloadContent(content: String, title: String) {
        // The target is the Download folder on shared external storage, created if absent.
        val dest = File(Environment.getExternalStorageDirectory(), "Download")
        if (!dest.exists()) {
            dest.mkdirs()
        }
        val file = File(dest, title)
        // Rejects a title that resolves outside the folder. For example, "../x" canonicalizes to a
        // sibling path, so the method throws IOException back to the script call.
        if (!file.canonicalPath.startsWith(dest.canonicalPath + File.separator)) {
            DmpLog.info(TAG, "downloadContent, file name outside download folder")
            throw IOException("Invalid file name")
        }
        // An existing file of the same name is replaced rather than appended to.
        if (file.exists()) {
            file.delete()
        }
        val writer = PrintWriter(FileWriter(file))
        // println adds a line separator after the content.
        writer.println(content)
        writer.close()
        Toast.makeText(this, R.string.download_privacy_policy_toast, Toast.LENGTH_SHORT).show()
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getNightModeStyle(): Int {
        // Returns 1 when the setting has never been written.
        val darkModeStyle =
            Settings.System.getInt(contentResolver, KEY_DARK_MODE_STYLE, 1)
        DmpLog.info(TAG, "WebViewInterface, getNightModeStyle=$darkModeStyle")
        return darkModeStyle
    }

    @Suppress("unused")
    @JavascriptInterface
    fun isNightMode(): Boolean {
        // Compares only the night bits of the current configuration's uiMode.
        val isNightMode =
            32 == (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        DmpLog.info(TAG, "WebViewInterface, isNightMode=$isNightMode")
        return isNightMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the inflated layout picks it up.
        if (COUIDarkModeUtil.isNightMode(this)) {
            setTheme(R.style.AppNoTitleDarkTheme)
        } else {
            setTheme(R.style.AppNoTitleTheme)
        }
        setContentView(R.layout.activity_super_breeno_statement)
        webView = findViewById(R.id.webview_statement)
        StatusBarStyleUtil.applyStatusBarStyle(this)
        // The callback runs once the toolbar height is known. Until then the WebView keeps its
        // layout margins.
        ToolbarHelper.setupToolbarDefault(this, object : ToolbarHelper.MeasuredCallback {
            override fun onMeasured(measuredHeight: Int) {
                // Push the web content below the measured toolbar
                val params = webView.layoutParams as CoordinatorLayout.LayoutParams
                params.setMargins(0, measuredHeight, 0, 0)
                webView.layoutParams = params
                setContentWidth(webView)
            }
        })

        // A missing extra falls back to the privacy policy page.
        pageType = intent.getStringExtra("pageType") ?: "privacyPolicy"
        title = ""
        setContent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
            // Returns false even though the home press was handled here.
            return false
        }
        return super.onOptionsItemSelected(item)
    }


    @Suppress("unused")
    @JavascriptInterface
    fun openDeeplink(deepLinkUrl: String?) {
        DmpLog.info(TAG, "openDeeplink")
        // A null URL returns without starting anything.
        val uri = deepLinkUrl?.toUri() ?: return

        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Each query parameter becomes a string extra. For a repeated name, getQueryParameter
        // gives only the first value.
        for (parameterName in uri.getQueryParameterNames()) {
            intent.putExtra(parameterName, uri.getQueryParameter(parameterName))
        }
        // Throws ActivityNotFoundException if no app handles the URI.
        startActivity(intent)
    }
}
