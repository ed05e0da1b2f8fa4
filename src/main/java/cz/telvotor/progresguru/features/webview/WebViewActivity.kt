/*
 * Shows a web page described by WebData, decoded with Gson from the "_data" intent extra, and
 * loads its URL with its headers. The client watches each navigation: once a requested URL equals
 * the close URL, the activity ends with RESULT_OK; any other URL gets the default handling.
 */
package cz.telvotor.progresguru.features.webview

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R

class WebViewActivity : BaseActivity(R.layout.activity_web_view) {

    private lateinit var webView: WebView
    private var data: WebData? = null
    private val client = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            Log.d("debug", "url: ${request?.url}")
            // The compared string is never null, so a null closeUrl matches nothing, and a match
            // must be exact, character for character.
            return when (request?.url.toString()) {
                // reaching the close URL ends the activity with a success result
                data?.closeUrl -> {
                    setResult(RESULT_OK)
                    finish()
                    true
                }

                else -> super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = findViewById(R.id.web_view)

        val dataJson = intent.getStringExtra("_data")
        data = dataJson?.let { Gson().fromJson(it, WebData::class.java) }

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = client

        // With no extra or no URL in it, an empty URL is loaded.
        val url = data?.url ?: ""
        Log.d("debug", "url: $url")
        webView.loadUrl(url, data?.headers ?: emptyMap())
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
