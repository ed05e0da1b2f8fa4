/*
 * Robolectric tests that drive NotificationDetailActivity against ShopServer. Each test logs in
 * the JANA account and builds the activity with an optional "id" extra. It then waits until the
 * data view turns visible and reads either the shown texts or the intent that the URL button
 * starts. Button intents come from the activity shadow's next started activity, so each click's
 * intent is read once, right after the click. All tests share UserManager and ShopServer state,
 * and the last test changes that state by expiring the access token before the detail loads.
 */
package cz.telvotor.progresguru.ui.notifications.detail

import android.content.Intent
import android.view.View
import android.widget.TextView
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.constants.AppConstants
import cz.telvotor.progresguru.ui.notifications.JANA
import cz.telvotor.progresguru.ui.notifications.logInJana
import cz.telvotor.progresguru.ui.notifications.waitFor
import cz.telvotor.progresguru.ui.store.StoreDetailActivity
import cz.telvotor.progresguru.user.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shop.ShopServer

@RunWith(RobolectricTestRunner::class)
class NotificationDetailActivityTest {

    private fun open(id: Int?): NotificationDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NotificationDetailActivity::class.java)
        // A null id puts no extra at all, which is how missingIdClosesTheScreen reaches the
        // activity's path for a missing id.
        id?.let { intent.putExtra("id", it) }
        // setup() runs create, start and resume, so loading has begun when this returns; callers
        // still wait with shown() for the data to arrive.
        return Robolectric.buildActivity(NotificationDetailActivity::class.java, intent).setup().get()
    }

    private fun NotificationDetailActivity.shown() = waitFor { findViewById<View>(R.id.data).visibility == View.VISIBLE }

    private fun NotificationDetailActivity.clickButton(): Intent {
        urlButton.performClick()
        // nextStartedActivity returns and removes the intent the click started; if the button
        // started nothing it is null and the callers' reads of it fail.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun showsDetailAndItsButtonOpensTheBookInStore() {
        logInJana()
        val detail = open(1)
        detail.shown()

        assertEquals("Nová audiokniha", detail.title.text.toString())
        assertEquals("Poslechněte si Vesmír za hodinu.", detail.findViewById<TextView>(R.id.description).text.toString())
        assertEquals("Zobrazit knihu", detail.urlButton.text.toString())
        val store = detail.clickButton()
        assertEquals(StoreDetailActivity::class.java.name, store.component?.className)
        assertEquals("vesmir-za-hodinu", store.getStringExtra("slug"))
    }

    @Test
    fun otherButtonsOpenTheTargetOrElseTheWebInBrowser() {
        logInJana()
        // An app button without a slug falls back to the browser too.
        ShopServer.user(JANA)!!.notifications.first { it.id == 3 }.attributes = mapOf("type" to "BUTTON_APP", "text" to "Zobrazit")

        // Notification 2 opens its web address through ACTION_VIEW, and notification 3, with the
        // slug-less app button set above, opens AppConstants.webUrl.
        val web = open(2).apply { shown() }.clickButton()
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://audiobook-shop.example/akce", web.dataString)
        assertEquals(AppConstants.webUrl, open(3).apply { shown() }.clickButton().dataString)
    }

    @Test
    fun missingIdClosesTheScreen() {
        logInJana()
        // The activity already finishes during setup, so isFinishing is true without any waiting.
        assertTrue(open(null).isFinishing)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheDetailLoadedAgain() {
        logInJana()
        val expired = UserManager.user?.accessToken
        // With the stored token made stale on ShopServer, the detail only loads if the token is
        // refreshed and the request retried; the final assertNotEquals shows UserManager holds a
        // new token.
        ShopServer.expireAccessToken(JANA)

        val detail = open(1)
        detail.shown()
        assertEquals("Nová audiokniha", detail.title.text.toString())
        assertNotEquals(expired, UserManager.user?.accessToken)
    }
}
