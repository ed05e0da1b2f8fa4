/*
 * Checks where LauncherActivity routes and that it finishes itself either way. With no session it
 * opens LoginActivity, and with a stored session it opens MainActivity. The second test logs the
 * seed account in on the shop server and saves the tokens through UserManager. It then clears the
 * in-memory user and calls init to load the session back, the way a cold start would.
 */
package cz.telvotor.progresguru.ui.auth

import android.os.Looper
import com.google.firebase.provider.FirebaseInitProvider
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.progresguru.user.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shop.ShopServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    @Test
    fun loggedOutLauncherOpensLogin() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Half a second of looper time lets the launcher's posted and delayed routing run before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component?.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun restartWhileLoggedInOpensMain() {
        // Android creates the manifest's Firebase init provider before the application starts.
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
        // The server issues tokens bound to this device's id.
        val jana = ShopServer.logIn("jana@example.cz", UserManager.deviceId)
        UserManager.login(jana.accessToken, jana.refreshToken, jana.email)
        // A restart: the session is read back from storage.
        UserManager.user = null
        UserManager.init(RuntimeEnvironment.getApplication())
        // If init had not restored the user, the launcher would route to login. This check
        // therefore guards the test's own premise.
        assertEquals(jana.accessToken, UserManager.user?.accessToken)

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Getting a messaging token fails here (no Google services); that is fire and forget.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleeps give background work time alongside the one second of looper time
            // that the ten rounds add.
            Thread.sleep(50)
        }

        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(launcher.isFinishing)
    }
}
