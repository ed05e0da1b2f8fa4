/*
 * Drives StoreDetailActivity under Robolectric against ShopServer. Each test logs a user in on
 * ShopServer and in UserManager, then starts the screen for a slug. It then pumps the main looper
 * through waitFor until the load either shows the data view or finishes the activity. The tests
 * cover the bound fields and VAT line, the buy button waiting for Google Pay readiness and opening
 * the shop's web with email and token, token refresh, logout after a refused refresh, an unknown
 * slug, and a Google Pay result becoming an order, a paid page and a thank-you dialog.
 */
package cz.telvotor.progresguru.ui.store

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.Wallet
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.constants.AppConstants
import cz.telvotor.progresguru.ui.auth.LoginActivity
import cz.telvotor.progresguru.user.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import shop.ShopServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StoreDetailActivityTest {

    /**
     * One address serves as the login, the accessFromApp parameter of the buy URL and the order's
     * email, so the assertions on all three depend on this single value.
     */
    private val email = "jana@example.cz"

    /**
     * Wallet keeps readyToPay and paymentData as static state that can outlive a test, so without
     * this reset one test's ready flag or payment data would carry into the next.
     */
    @After
    fun googlePayBackToDefault() {
        Wallet.setReadyToPayForTests(false)
        Wallet.setPaymentDataForTests(null)
    }

    // Lets the main looper run (answers of the stand-in, Google Pay checks) until the condition holds.
    private fun waitFor(condition: () -> Boolean) {
        // The 10-second deadline turns a condition that never comes true into a "timed out"
        // failure rather than a hung test.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            // Sleeping gives work off the main thread real time to finish; idleFor then runs what
            // it posted to the main looper and moves Robolectric's clock on 20 ms, which also
            // fires delayed main-thread tasks that are due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Takes tokens from ShopServer for this device id and stores them in UserManager, so the
     * screen's requests carry a token ShopServer accepts; ShopServer's user is returned so tests
     * can compare tokens.
     */
    private fun logIn() = ShopServer.logIn(email, UserManager.deviceId).also {
        UserManager.login(it.accessToken, it.refreshToken, email)
    }

    // The detail as a store row opens it.
    private fun open(slug: String): StoreDetailActivity {
        // For imageUrl, "api/" in apiUrl is replaced by the cover path: an apiUrl ending in
        // "/api/" gives ".../files/covers/<slug>.png".
        val intent = Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity::class.java)
            .putExtra("url", "${AppConstants.webUrl}/audiokniha/$slug")
            .putExtra("slug", slug)
            .putExtra("imageUrl", AppConstants.apiUrl.replace("api/", "files/covers/$slug.png"))
        // setup() takes the activity through create, start, resume and visible; the caller still
        // has to wait for the detail itself.
        return Robolectric.buildActivity(StoreDetailActivity::class.java, intent).setup().get()
    }

    /**
     * The data view turning VISIBLE is the sign that the detail arrived and was bound.
     */
    private fun StoreDetailActivity.loaded() = findViewById<View>(R.id.data).visibility == View.VISIBLE

    private fun StoreDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsDetailAndBuyOpensShopWithUserAndToken() {
        val user = logIn()
        val activity = open("stin-nad-vltavou")
        waitFor { activity.loaded() }

        assertEquals("Stín nad Vltavou", activity.text(R.id.title))
        assertEquals("Případ inspektora Roubala", activity.text(R.id.subtitle))
        assertEquals("Inspektor Roubal pátrá po zmizelém hodináři z Malé Strany.", activity.text(R.id.description).trim())
        // LinkMovementMethod is what makes links inside the description tappable.
        assertTrue(activity.findViewById<TextView>(R.id.description).movementMethod is LinkMovementMethod)
        assertEquals("Petr Svoboda", activity.text(R.id.reading))
        assertEquals("Jana Horáková", activity.text(R.id.author))
        assertEquals("249 Kč", activity.text(R.id.price))
        assertEquals("Bez 10% DPH 226.37 Kč", activity.text(R.id.price_alt))
        assertEquals("310 MB", activity.text(R.id.size))
        assertEquals("412 minut", activity.text(R.id.length))

        // The buy button shows only once Google Pay is ready, which the stand-in never is on its own.
        val buy = activity.findViewById<View>(R.id.buy)
        // Three seconds of looper time while Wallet answers not ready shows the button stays GONE
        // however long that answer stands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, buy.visibility)
        // The stub's isReadyToPay reads this flag at call time, so the button turning VISIBLE
        // below means the screen asks again after its first not-ready answer.
        Wallet.setReadyToPayForTests(true)
        waitFor { buy.visibility == View.VISIBLE }

        buy.performClick()
        // nextStartedActivity removes the intent it returns, so each started screen is asserted
        // once.
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(
            "${AppConstants.webUrl}/audiokniha/stin-nad-vltavou?accessFromApp=$email&token=${user.accessToken}",
            web.dataString
        )
    }

    @Test
    fun expiredTokenIsRefreshedAndRefusedRefreshLogsOut() {
        // The first token is kept to prove it gets replaced.
        val expired = logIn().accessToken
        // From here ShopServer refuses this token, so loading the detail must go through a
        // refresh.
        ShopServer.expireAccessToken(email)
        val refreshed = open("tri-zlate-vlasy")
        waitFor { refreshed.loaded() }
        assertEquals("Tři zlaté vlasy", refreshed.text(R.id.title))
        assertNotEquals(expired, UserManager.user?.accessToken)
        // The new token must be both stored in UserManager and the one ShopServer now holds.
        assertEquals(ShopServer.user(email)?.accessToken, UserManager.user?.accessToken)

        ShopServer.expireAccessToken(email)
        // With no refresh token the refresh itself is refused, which must end the session: the
        // activity finishes and starts LoginActivity.
        ShopServer.user(email)?.refreshToken = null
        val refused = open("tri-zlate-vlasy")
        waitFor { refused.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(refused).nextStartedActivity.component?.className)
    }

    @Test
    fun unknownBookClosesWithAMessage() {
        logIn()
        // A slug ShopServer does not know; the screen must toast error_unknown and finish instead
        // of showing an empty detail.
        val activity = open("neni")
        waitFor { activity.isFinishing }
        assertEquals(activity.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun priceWithoutVatIsExactForWholeAmounts() {
        logIn()
        // 132 Kč is 120 Kč without 10 % VAT, which float arithmetic can push just over.
        ShopServer.title("cesky-les")?.price = 132
        val activity = open("cesky-les")
        waitFor { activity.loaded() }

        assertEquals("Bez 10% DPH 120 Kč", activity.text(R.id.price_alt))
    }

    // A navigation of the web view to url, as WebView hands it to its client.
    private fun navigation(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        // Main frame, no redirect and a user gesture make this look like a tapped top-level link,
        // as shouldOverrideUrlLoading receives one.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // The Google Pay sheet closing with OK, as the platform hands it to the screen's first
    // registered launcher (paymentLauncher).
    private fun googlePaySheetClosesOk(activity: StoreDetailActivity) {
        // Saving the registry's state is how the test reads which request code
        // ActivityResultRegistry gave each launcher key.
        val registry = Bundle().also { activity.activityResultRegistry.onSaveInstanceState(it) }
        val keys = registry.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS")!!
        val requestCodes = registry.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS")!!
        // The key's index in keys picks its request code from the parallel requestCodes list. An
        // empty intent is enough because the stub's PaymentData.getFromIntent never reads it.
        activity.activityResultRegistry.dispatchResult(requestCodes[keys.indexOf("activity_rq#0")], Activity.RESULT_OK, Intent())
    }

    @Test
    fun googlePayDataOrdersBookAndPaidPageShowsSuccess() {
        logIn()
        val activity = open("stin-nad-vltavou")
        waitFor { activity.loaded() }

        // Set before the result is dispatched, since the screen gets its payment data through
        // PaymentData.getFromIntent, which returns this value.
        Wallet.setPaymentDataForTests(PaymentData.fromJson("""{"apiVersion":2,"apiVersionMinor":0}"""))
        googlePaySheetClosesOk(activity)
        // The screen places the order and then starts the payment activity, so once that start is
        // seen the order exists.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val order = ShopServer.orders.single()
        // The order must hold only this title's id and belong to the logged-in user's email.
        assertEquals(listOf(1001), order.items)
        assertEquals(email, order.email)

        val goPayIntent = shadowOf(activity).nextStartedActivity
        // Robolectric does not launch started activities, so the payment screen is built by hand
        // from the captured intent.
        val goPay = Robolectric.buildActivity(GoPayActivity::class.java, goPayIntent).setup().get()
        val webView = goPay.findViewById<WebView>(R.id.web_view)
        // lastLoadedUrl is the page the web view was told to load; it is fetched over HTTP below.
        val page = URL(shadowOf(webView).lastLoadedUrl)
        // The user pays on the page: its link leads back to the shop's web.
        val link = Regex("href=\"([^\"]+)\"").find(page.readText())!!.groupValues[1]
        // Redirects are not followed, so the 302's Location, where the web view would be sent, can
        // be handed to its client.
        val paid = (URL(page, link).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        assertEquals(302, paid.responseCode)
        // Calling the client as WebView would lets the payment screen see the return to the shop's
        // web; it must then finish and the order must be paid.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, navigation(paid.getHeaderField("Location")))
        assertTrue(goPay.isFinishing)
        assertTrue(ShopServer.orders.single().paid)

        // Hands the payment screen's result code and intent back to the detail, which must answer
        // with the thank-you dialog.
        shadowOf(activity).receiveResult(goPayIntent, shadowOf(goPay).resultCode, shadowOf(goPay).resultIntent)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Děkujeme za nákup. Audioknihu najdete ve své knihovně.", dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
