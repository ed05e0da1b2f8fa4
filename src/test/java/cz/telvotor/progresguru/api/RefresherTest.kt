/*
 * Checks the shelf loading the user's books with an expired access token. setUp logs in on
 * ShopServer, stores the tokens in UserManager and then expires the access token on the server.
 * One test lets MainActivity load and expects the server's new tokens in memory and in
 * ObjectSaver, both books loaded and the display mode kept. The other makes the refresh fail and
 * expects one move to LoginActivity with the stored user cleared.
 */
package cz.telvotor.progresguru.api

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import cz.telvotor.objectsaver.ObjectSaver
import cz.telvotor.progresguru.model.DisplayMode
import cz.telvotor.progresguru.ui.auth.LoginActivity
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.progresguru.user.User
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.viewModels.BookViewModel
import cz.telvotor.progresguru.viewModels.ViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shop.ShopServer
import java.time.Duration

/** A 401 while loading my books on the shelf, refreshed through Refresher. */
@RunWith(RobolectricTestRunner::class)
class RefresherTest {

    /**
     * The token from before expiry, kept to show that the refresh replaced it.
     */
    private lateinit var oldAccessToken: String

    @Before
    fun setUp() {
        val jana = ShopServer.logIn("jana@example.cz", UserManager.deviceId)
        oldAccessToken = jana.accessToken!!
        UserManager.login(jana.accessToken, jana.refreshToken, jana.email)
        ShopServer.expireAccessToken("jana@example.cz")
        // The app's media browser connects to AudioService on start, as the launcher screen shows.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 200 rounds: 50 ms of main looper time and 20 ms of real sleep each, about
        // four seconds of real time before failing.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun expiredTokenIsRefreshedAndMyBooksLoadedAgain() {
        // Set before the screen starts, so the last check shows the refresh and reload leave saved
        // settings alone.
        UserManager.settings?.displayMode = DisplayMode.GRID
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val books = ViewModelProvider(activity, ViewModelFactory.get()).get(BookViewModel::class.java).myBooks

        // The server holds two books for this account, so a size of 2 means the reload after the
        // refresh finished.
        waitFor { books.value?.size == 2 }
        val jana = ShopServer.user("jana@example.cz")!!
        assertNotEquals(oldAccessToken, jana.accessToken)
        assertEquals(jana.accessToken, UserManager.user?.accessToken)
        // Reads the user back from storage, so the new refresh token must have been written, not
        // only kept in memory.
        assertEquals(jana.refreshToken, ObjectSaver(RuntimeEnvironment.getApplication()).find<User>()?.refreshToken)
        assertEquals(listOf(1001L, 1002L), books.value!!.map { it.book.ean }.sorted())
        assertEquals(DisplayMode.GRID, UserManager.settings?.displayMode)
    }

    @Test
    fun failedRefreshLogsOut() {
        // The server no longer accepts the stored refresh token, so the refresh fails.
        ShopServer.user("jana@example.cz")!!.refreshToken = "revoked"

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        waitFor { activity.isFinishing }
        // About a second more of looper time, so any further started activity would show up in the
        // list below.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        // Logged out once: the login screen alone replaces the shelf.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }.toList()
        assertEquals(listOf(LoginActivity::class.java.name), started)
        // Both storage and memory must be empty of the user.
        assertNull(ObjectSaver(RuntimeEnvironment.getApplication()).find<User>())
        assertNull(UserManager.user)
    }
}
