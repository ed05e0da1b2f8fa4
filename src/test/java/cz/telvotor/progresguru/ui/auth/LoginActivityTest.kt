/*
 * Covers LoginActivity's sign-in paths against the shop server used in tests: e-mail and password,
 * Facebook and Google results, field validation, the device and error dialogs, and the
 * registration link. Each test gets a fresh activity after Firebase is started. Logins are typed
 * into the fields and clicked, and waitFor advances the main looper and sleeps until the server's
 * answer shows a dialog or starts an activity. assertLoggedInAs is the shared end check:
 * MainActivity opened exactly once, the activity finishing, the server's tokens saved by
 * ObjectSaver and held by UserManager, and the server's device set to this one.
 */
package cz.telvotor.progresguru.ui.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.AccessToken
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.provider.FirebaseInitProvider
import cz.telvotor.objectsaver.ObjectSaver
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.constants.AppConstants
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.progresguru.user.User
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.uiutils.views.input.getInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import shop.ShopServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private lateinit var activity: LoginActivity

    @Before
    fun setUp() {
        // Android creates the manifest's Firebase init provider before the application starts.
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
        // setup runs create, start and resume, so the buttons are live.
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /** Runs the main looper until the condition holds, while the calls to the stand-in finish. */
    private fun waitFor(condition: () -> Boolean) {
        // Runs at most 200 rounds, which is 10 seconds of looper time and at least 4 seconds of
        // real sleep, before failing with "timed out".
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The condition is checked only after each advance, so even a condition that is
            // already true costs one 50 ms step.
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Returns null when no dialog has been shown, which the cast to AlertDialog? allows.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun dialogMessage() = dialog()?.findViewById<TextView>(android.R.id.message)?.text.toString()

    /**
     * Peeking leaves the intent queued, so assertLoggedInAs can still drain and count it later.
     */
    private fun startedActivity() = shadowOf(activity).peekNextStartedActivity()

    private fun typeAndLogIn(email: String, password: String) {
        activity.findViewById<TextInputEditText>(R.id.email).setText(email)
        activity.findViewById<TextInputEditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.login_button).performClick()
    }

    private fun assertLoggedInAs(email: String?) {
        waitFor { startedActivity() != null }
        assertEquals(MainActivity::class.java.name, startedActivity().component?.className)
        assertTrue(activity.isFinishing)
        // Opened once, also after the delayed start's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Drains every started intent and counts those for MainActivity. A count of 1 means no
        // second start reached it.
        assertEquals(1, generateSequence { shadowOf(activity).nextStartedActivity }.count { it.component?.className == MainActivity::class.java.name })
        // A null e-mail means a Facebook login, and the server record is then looked up under the
        // seed account.
        val server = ShopServer.user(email ?: "jana@example.cz")!!
        // Stored, so that a restart finds them.
        val stored = ObjectSaver(RuntimeEnvironment.getApplication()).find<User>()!!
        // The stored e-mail must equal the one passed in, null included, so a Facebook login
        // stores no e-mail.
        assertEquals(listOf(server.accessToken, server.refreshToken, email), listOf(stored.accessToken, stored.refreshToken, stored.email))
        assertEquals(stored, UserManager.user)
        // The server records which device logged in last, and that must be this one.
        assertEquals(UserManager.deviceId, server.device)
    }

    @Test
    fun emailLoginFromThisDeviceOpensMainActivityWithStoredTokens() {
        // Marking this device as the account's last one lets the login go straight through,
        // without the other-device dialog.
        ShopServer.user("jana@example.cz")!!.device = UserManager.deviceId

        typeAndLogIn("jana@example.cz", "heslo123")

        assertLoggedInAs("jana@example.cz")
        assertNull(dialog())
    }

    @Test
    fun emptyFieldsShowRequiredErrorsAndSendNothing() {
        typeAndLogIn("", "")

        val email = activity.findViewById<TextInputEditText>(R.id.email)
        val password = activity.findViewById<TextInputEditText>(R.id.password)
        assertEquals(activity.getString(R.string.email_required), email.getInputLayout().error)
        assertEquals(activity.getString(R.string.password_required), password.getInputLayout().error)
        // A full second of looper time shows that no loading or request starts later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The loading view stays hidden, so the empty form never started a request.
        assertEquals(View.GONE, activity.loading.visibility)
        assertNull(dialog())
        assertNull(startedActivity())
    }

    @Test
    fun filledFieldLosesItsErrorOnTheNextTap() {
        typeAndLogIn("", "")
        // The second tap validates again: the filled e-mail loses its error, while the empty
        // password keeps its own.
        typeAndLogIn("jana@example.cz", "")

        assertNull(activity.findViewById<TextInputEditText>(R.id.email).getInputLayout().error)
        assertEquals(activity.getString(R.string.password_required), activity.findViewById<TextInputEditText>(R.id.password).getInputLayout().error)
    }

    @Test
    fun loginFromAnotherDeviceAsksFirstAndYesLogsIn() {
        // The server has another device on record for this account, so a confirmation comes first.
        typeAndLogIn("jana@example.cz", "heslo123")

        waitFor { dialog() != null }
        assertEquals("Jste přihlášený na jiném zařízení", dialog()!!.findViewById<TextView>(R.id.alertTitle)!!.text)
        assertNull(startedActivity())
        // Yes confirms the takeover; only then are the tokens stored and MainActivity opened.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertLoggedInAs("jana@example.cz")
    }

    @Test
    fun errorBodiesPickTheirDialogs() {
        // No free device slot: the slots dialog, whose button opens the account page.
        typeAndLogIn("petr@example.cz", "heslo456")
        waitFor { dialog() != null }
        // Yes on the first dialog sends the login on, and the slots dialog follows the server's
        // answer.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { dialogMessage() == activity.getString(R.string.slots_error_body) }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The slots dialog's button starts an intent whose data is AppConstants.accountUrl.
        assertEquals(AppConstants.accountUrl, shadowOf(activity).nextStartedActivity.data.toString())

        // A wrong password: the error dialog with the response's message.
        ShopServer.user("jana@example.cz")!!.device = UserManager.deviceId
        typeAndLogIn("jana@example.cz", "spatne")
        waitFor { dialogMessage() == "Unauthorized" }

        // A Facebook account that shows no e-mail.
        activity.facebookLogin(facebookResult("fb-token-bez-emailu"))
        waitFor { dialogMessage() == activity.getString(R.string.error_facebook_without_email) }
        assertNull(startedActivity())
        // No user is set when the Facebook account gives no e-mail.
        assertNull(UserManager.user)
    }

    @Test
    fun registerOpensRegistrationPageInBrowser() {
        // The button starts an ACTION_VIEW intent instead of opening a screen of the app.
        activity.findViewById<Button>(R.id.register_button).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.bookshop.example/registrace", intent.data.toString())
    }

    // The result that the Facebook SDK hands to the registered callback.
    private fun facebookResult(token: String) = LoginResult(
        AccessToken(token, activity.getString(R.string.facebook_app_id), "10001", listOf("email"), null, null, null, null, null, null),
        recentlyGrantedPermissions = setOf("email"), recentlyDeniedPermissions = emptySet()
    )

    @Test
    fun facebookTokenLogsIn() {
        // Without this, the other-device dialog would stop the login before it finishes.
        ShopServer.user("jana@example.cz")!!.device = UserManager.deviceId

        // The token decides which server answer comes back: this one logs into the seed account,
        // while the token above gets the no-e-mail error.
        activity.facebookLogin(facebookResult("fb-token-jana"))

        // Facebook's login keeps no e-mail.
        assertLoggedInAs(null)
    }

    @Test
    fun googleSignInResultLogsInThroughCheckLogin() {
        // The button starts Google's sign-in for a result. Its intent is kept and the queue
        // cleared, so assertLoggedInAs later finds only MainActivity.
        activity.findViewById<Button>(R.id.login_google).performClick()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).clearNextStartedActivities()

        // The account and status as Google's sign-in activity returns them.
        val account = GoogleSignInAccount.zab(
            """{"id":"20002","tokenId":"google-token-jana","email":"jana@example.cz","expirationTime":"${Long.MAX_VALUE / 1000}","obfuscatedIdentifier":"x","grantedScopes":[]}"""
        )
        // Passing the recorded intent ties the result to the pending sign-in request.
        shadowOf(activity).receiveResult(
            signIn.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        )
        // This device is not jana's last one, so check-login asks first.
        waitFor { dialog() != null }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertLoggedInAs("jana@example.cz")
    }
}
