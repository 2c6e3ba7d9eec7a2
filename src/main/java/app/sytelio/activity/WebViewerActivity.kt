/*
 * Shows one web page, passed as the URL_STRING intent extra, in a WebView with a progress bar.
 * onCreate builds the two inner clients, keeps them in fields and loads the URL. onStart
 * reattaches the clients and onStop detaches the chrome client, so progress and title callbacks
 * arrive only while the activity is started. The chrome client drives the progress bar and
 * replaces the title. The view client sends https link taps to other apps, and back presses walk
 * the WebView history before leaving the activity.
 */
package app.sytelio.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.sytelio.R
import app.sytelio.common.Logger

class WebViewerActivity : AppCompatActivity() {
    companion object {
        private val _tag = WebViewerActivity::class.java.simpleName
    }

    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Kept in fields so onStart can put the same instances back after onStop has cleared the
     * chrome client.
     */
    private var chromeClient: ProgressChromeClient? = null
    private var viewClient: PageWebViewClient? = null

    private var currentUrl: String? = null
    /**
     * Starts as the URL itself and is replaced by each non-null title the page reports.
     */
    private var pageTitle: String? = null

    private fun logPageLoaded() {
        Logger.shared.logDebug(_tag, "Page loaded")
    }

    override fun onBackPressed() {
        // Moves back through the WebView's page history while there is any; with no history, or no
        // WebView, the activity handles back as usual.
        webView?.let {
            if (it.canGoBack()) {
                webView?.goBack()
            } else {
                super.onBackPressed()
            }
        } ?: run {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_viewer)
        val progressClient = ProgressChromeClient()
        chromeClient = progressClient
        val pageClient = PageWebViewClient()
        viewClient = pageClient

        webView = findViewById(R.id.web_view)
        progressBar = findViewById(R.id.progress_bar)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true

        // If the extra is absent or null, the clients are still attached but no page is loaded.
        intent?.let {
            webView?.webChromeClient = progressClient
            webView?.webViewClient = pageClient
            if (it.hasExtra("URL_STRING")) {
                it.getStringExtra("URL_STRING")?.let {
                    currentUrl = it
                    pageTitle = it
                    webView?.loadUrl(it)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        webView?.webChromeClient = chromeClient
        viewClient?.let { webView?.webViewClient = it }
    }

    override fun onStop() {
        super.onStop()
        // Only the chrome client is detached here; onStart sets it back together with the same
        // view client.
        webView?.webChromeClient = null
    }

    private inner class ProgressChromeClient: WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            Logger.shared.logDebug(_tag, "onProgressChanged: progress = $newProgress")
            progressBar?.setProgress(newProgress)
            // Progress runs from 0 to 100; at 100 the bar is hidden, and the load is logged here
            // as well as in onPageFinished.
            if (newProgress == 100) {
                progressBar?.setVisibility(View.GONE)
                logPageLoaded()
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            title?.let { pageTitle = it }
            super.onReceivedTitle(view, title)
        }
    }

    private inner class PageWebViewClient : WebViewClient() {
        // Returning true keeps the WebView from loading https:// links itself; they open in the
        // app that views them, such as the browser
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return if (request != null) {
                request.url.toString().startsWith("https://")
                    .also { if (it) startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
            } else {
                false
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            logPageLoaded()
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            Logger.shared.logError(_tag, "onReceivedError: $error")
        }
    }
}
