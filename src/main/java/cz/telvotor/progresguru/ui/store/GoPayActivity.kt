/*
 * Hosts a payment page in a WebView and reports through Contract whether it finished. Contract
 * puts the input URL in the "URL" extra, and onCreate loads it with JavaScript on and watches each
 * navigation. When the page goes to a URL starting with AppConstants.webUrl, ignoring case, the
 * activity sets RESULT_OK and finishes, which parseResult turns into true. Leaving in any other
 * way keeps the default result, which gives false.
 */
package cz.telvotor.progresguru.ui.store

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.constants.AppConstants
import java.util.Objects

class GoPayActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    class Contract : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String?): Intent {
            return Intent(context, GoPayActivity::class.java).putExtra("URL", input)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return resultCode == RESULT_OK
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_pay)
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest,
            ): Boolean {
                Log.d("devtag", "url: ${request.url}")
                // Returning to the app's web URL means the payment flow has finished
                if (request.url.toString().startsWith(AppConstants.webUrl, true)) {
                    setResult(RESULT_OK)
                    finish()
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        // requireNonNull throws with "URL is null" when the activity starts without the extra, so
        // it must be started through Contract or with that extra set.
        webView.loadUrl(
            Objects
                .requireNonNull(intent.getStringExtra("URL"), "URL is null")
        )
    }
}
