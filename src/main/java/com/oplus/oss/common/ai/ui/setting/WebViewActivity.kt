/*
 * Shows a web page whose URL arrives as an intent extra, in a WebView that is pushed below the
 * toolbar once the toolbar's height is measured. Scrolling the page drives a divider under the app
 * bar. It first fades in over one offset range, then widens over the next by shrinking its side
 * margins. Blob downloads take two hops: the download listener injects JavaScript that reads the
 * blob as a data URL and calls back into downloadFile through the "Android" bridge, which decodes
 * the Base64 payload and writes it to the Download folder. Back presses walk the WebView history
 * before the activity closes.
 */
package com.oplus.oss.common.ai.ui.setting

import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.garberex.appcompat.darkmode.COUIDarkModeUtil
import com.google.android.material.appbar.AppBarLayout
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.BaseActivity
import com.oplus.oss.common.ai.util.StatusBarStyleUtil
import com.oplus.oss.common.ai.util.ToolbarHelper
import com.oplus.oss.common.utils.DmpLog

import java.io.File
import java.io.FileOutputStream

class WebViewActivity : BaseActivity() {

    private lateinit var webView: WebView
    private var mDividerLine: View? = null
    private var mDividerParam : AppBarLayout.LayoutParams? = null

    /**
     * These pixel sizes come from dimension resources in setScrollDivider, which sets them before
     * it attaches the scroll listener that reads them.
     */
    private var mDividerAlphaChangeOffset: Int = 0
    private var mDividerWidthChangeOffset: Int = 0
    private var mDividerLineMargin: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The theme is picked before setContentView so that the inflated views take the night or
        // day style.
        if (COUIDarkModeUtil.isNightMode(this)) {
            setTheme(R.style.AppNoTitleDarkTheme)
        } else {
            setTheme(R.style.AppNoTitleTheme)
        }

        setContentView(R.layout.activity_webview)

        webView = findViewById(R.id.webview_statement)

        StatusBarStyleUtil.applyStatusBarStyle(this)

        // The callback fires once the toolbar has a height; until then the WebView keeps the
        // margins from its layout.
        ToolbarHelper.setupToolbarDefault(this, object :
            ToolbarHelper.MeasuredCallback {
            override fun onMeasured(measuredHeight: Int) {
                // Push the web content below the measured toolbar
                val params = webView.layoutParams as CoordinatorLayout.LayoutParams
                params.setMargins(0, measuredHeight, 0, 0)
                webView.layoutParams = params
                setContentWidth(webView)
            }
        })
        title = ""

        setContent()
    }

    private fun setContent(){
        val url: String? = intent.getStringExtra(KEY_URL)
        DmpLog.debug(TAG, "url = $url")
        // A missing or empty URL closes the activity before any WebView setup happens.
        if (TextUtils.isEmpty(url)) {
            finish()
            return
        }
        webView.run {
            val previousUserAgent = settings.userAgentString
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                allowContentAccess = false
                // Appends " aiSearch/" to the stock user agent, so pages can tell this host apart
                // while still seeing the default string.
                userAgentString = "$previousUserAgent aiSearch/"
            }
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
            // Exposes this activity's @JavascriptInterface methods to page scripts as
            // window.Android; the script built in downloadBlod calls that exact name.
            addJavascriptInterface(this@WebViewActivity, "Android")
            setBackgroundColor(Color.TRANSPARENT)
            loadUrl(url ?: "")
            // 监听blob下载
            setDownloadListener { url, _, _, mimeType, _ ->
                if (url.startsWith("blob:")) {
                    downloadBlod(url, mimeType ?: "*/*")
                }
            }
        }

        setScrollDivider()

        // The callback is tied to this activity's lifecycle and is always enabled, so system back
        // pops WebView history first.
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

    private fun setScrollDivider(){
        mDividerLineMargin = resources.getDimensionPixelOffset(R.dimen.common_margin)
        mDividerAlphaChangeOffset = resources.getDimensionPixelOffset(R.dimen.line_alpha_range_change_offset)
        mDividerWidthChangeOffset = resources.getDimensionPixelOffset(R.dimen.line_width_range_count_height)

        mDividerLine = findViewById(R.id.divider_line)
        mDividerParam = mDividerLine?.layoutParams as? AppBarLayout.LayoutParams

        webView.run {
            setOnScrollChangeListener { _, _, scrollY, _, _ ->
                updateView(scrollY.toFloat())
            }
        }

    }

    private fun updateView(currentScrollY: Float) {
        val widthRatio = getDividerWidthRatio(currentScrollY)
        val alphaRatio = getDividerAlphaRatio(currentScrollY)

        mDividerLine?.run {
            mDividerParam?.run {
                // Each side margin is common_margin × (1 − widthRatio). For example, a 48 px
                // margin at ratio 0.25 gives 36 px per side, and at ratio 1 the line spans the
                // full width.
                setMargins((mDividerLineMargin * (1-widthRatio)).toInt(), topMargin, (mDividerLineMargin * (1-widthRatio)).toInt(), bottomMargin)
            }
            layoutParams = mDividerParam
            alpha = alphaRatio
        }
    }

    /**
     * 根据滑动比例返回分割线透明度，最小 0，最大 1
     */
    private fun getDividerAlphaRatio(currentYOffset: Float): Float {
        // With a 100 px offset, scrollY 50 gives alpha 0.5, and scrollY 150 is clamped to 1.
        val ratio = currentYOffset / mDividerAlphaChangeOffset
        return if (ratio > 1f) 1f else if (ratio < 0f) 0f else ratio
    }

    /**
     * 根据滑动比例返回分割线长度（占屏幕长度百分比），最小 0，最大 1
     */
    private fun getDividerWidthRatio(currentYOffset: Float): Float {
        // Widening starts only after the fade range is used up. With a fade offset of 100 and a
        // width offset of 200, scrollY 200 gives (200 − 100) / 200 = 0.5.
        var ratio = (currentYOffset - mDividerAlphaChangeOffset) / mDividerWidthChangeOffset
        ratio = if (ratio > 1f) 1f else if (ratio < 0f) 0f else ratio
        return ratio
    }

    private fun downloadBlod(blobUrl: String, mimeType: String) {
        // The script runs inside the page, where the blob URL still resolves. FileReader turns the
        // blob into a "data:…;base64,…" string that is handed to Android.downloadFile along with
        // the MIME type.
        val jsCode = """
            fetch('$blobUrl')
            .then(res => res.blob())
            .then(blob => {
                const reader = new FileReader()
                reader.onloadend = () => {
                   Android.downloadFile(reader.result, '$mimeType')
                }
                reader.readAsDataURL(blob)
                })
            .catch(e => console.error('Blob下载失败:', e))
        """.trimIndent()
        webView.evaluateJavascript(jsCode, null)
    }

    @JavascriptInterface
    fun downloadFile(dataUrl: String, mimeType: String): Unit {
        DmpLog.debug(TAG, "download file dataUrl: $dataUrl  mimeType: $mimeType")
        // The bridge is called off the UI thread, so decoding, writing and the Toast are posted to
        // the UI thread.
        runOnUiThread {
            try {
                // Keeps everything after the first comma, which is the Base64 payload of a data
                // URL. If there is no comma, indexOf gives −1 and the whole string is decoded.
                val base64 = dataUrl.substring(dataUrl.indexOf(",") + 1)
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // 确定文件名并保存到Download目录
                val fileName = "${getString(R.string.heytap_account_privacy_policy)}.${getExtension(mimeType)}"
                val downloadDir = File(Environment.getExternalStorageDirectory(), "Download").apply { if (!exists()) mkdirs() }
                val file = File(downloadDir, fileName).apply { if (exists()) delete() }
                FileOutputStream(file).use { it.write(bytes) }
                Toast.makeText(this@WebViewActivity, R.string.download_privacy_policy_toast, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                DmpLog.error(TAG, "download file failed: ${e.message}")
            }
        }
    }

    /**
     * The substring checks run in order. "application/pdf" gives pdf, "text/html" gives txt, and
     * "image/gif" gives bin.
     */
    private fun getExtension(mimeType: String): String = when {
            mimeType.contains("pdf") -> "pdf"
            mimeType.contains("image/jpeg") -> "jpg"
            mimeType.contains("image/png") -> "png"
            mimeType.contains("video") -> "mp4"
            mimeType.contains("text") -> "txt"
            else -> "bin"
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button closes the activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return false
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {

        private const val TAG = "WebViewActivity"

        /**
         * Callers must put the URL to load under this intent extra key.
         */
        const val KEY_URL = "webView_url"

    }

}
