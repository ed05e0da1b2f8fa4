/*
 * Checks that data given to launchActivity reaches the started screen through getLaunchData. A
 * WebData parsed from JSON is sent from a plain Activity. The intent Robolectric recorded is
 * handed to a new WebViewActivity, and the url, closeUrl and headers read there must equal the
 * sent ones.
 */
package cz.telvotor.nav

import android.app.Activity
import com.google.gson.Gson
import cz.telvotor.progresguru.features.webview.WebData
import cz.telvotor.progresguru.features.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContextExtensionsTest {

    @Test
    fun launchDataRoundTrips() {
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sent = Gson().fromJson(
            """{"url":"http://127.0.0.1/pay","closeUrl":"http://127.0.0.1/done","headers":{"Accept":"text/html"}}""",
            WebData::class.java
        )

        opener.launchActivity<WebViewActivity, WebData>(sent)
        // The activity is only built from the recorded intent, not created, because reading the
        // launch data needs just the intent.
        val withData = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(opener).nextStartedActivity).get()
        val received = withData.getLaunchData<WebData>()!!
        assertEquals(sent.url, received.url)
        assertEquals(sent.closeUrl, received.closeUrl)
        // headers is compared by equals, so the map must arrive with the same keys and values.
        assertEquals(sent.headers, received.headers)

        // Launched without data, the screen reads none.
        opener.launchActivity<WebViewActivity>()
        val withoutData = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(opener).nextStartedActivity).get()
        assertNull(withoutData.getLaunchData<WebData>())
    }
}
