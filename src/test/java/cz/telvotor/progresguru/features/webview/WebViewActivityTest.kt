/*
 * Opens WebViewActivity the way the app does, through launchActivity from another activity. It
 * then checks through Robolectric's WebView shadow that the activity loads the url with its
 * headers and lets ordinary navigations through. Finally it checks that the activity finishes with
 * RESULT_OK once the web view is sent to closeUrl.
 */
package cz.telvotor.progresguru.features.webview

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.gson.Gson
import cz.telvotor.nav.launchActivity
import cz.telvotor.progresguru.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    // A navigation of the web view to url, as WebView hands it to its client.
    private fun navigation(url: String) = object : WebResourceRequest {
        // Only the url matters to the client here; the other answers describe a plain main-frame
        // GET made by the user.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsUrlWithHeadersAndFinishesOkAtCloseUrl() {
        // The screen that opens the web view.
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        // closeUrl has a private setter: WebData is filled from JSON, as from the API.
        val data = Gson().fromJson(
            """{"url":"http://127.0.0.1/pay","closeUrl":"http://127.0.0.1/done","headers":{"Authorization":"Bearer t"}}""",
            WebData::class.java
        )
        opener.launchActivity<WebViewActivity, WebData>(data)
        // launchActivity only records the intent with the shadow, so the activity is built from
        // that intent and receives the WebData extra as the app passes it.
        val intent = shadowOf(opener).nextStartedActivity

        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertEquals("http://127.0.0.1/pay", shadowOf(webView).lastLoadedUrl)
        assertEquals(mapOf("Authorization" to "Bearer t"), shadowOf(webView).lastAdditionalHttpHeaders)

        val client = shadowOf(webView).webViewClient
        // false leaves the navigation to the web view, and the activity stays open.
        assertFalse(client.shouldOverrideUrlLoading(webView, navigation("http://127.0.0.1/step")))
        assertFalse(activity.isFinishing)

        // true means the client takes over the navigation: at closeUrl the activity sets RESULT_OK
        // and finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView, navigation("http://127.0.0.1/done")))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
