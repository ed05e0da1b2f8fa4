/*
 * Checks that both the launcher and the e-mail login send the device's Firebase messaging token to
 * the shop server. The @Before step resets Firebase, restarts it through its init provider and
 * plants a token in the preferences Firebase reads. FirebaseMessaging can then hand out that token
 * without Google Play services. Each test logs in one way and polls the server's record of the
 * seed account until its firebaseToken matches.
 */
package cz.telvotor.progresguru.ui.auth

import android.content.Context
import android.widget.EditText
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.provider.FirebaseInitProvider
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.ui.notifications.JANA
import cz.telvotor.progresguru.ui.notifications.logInJana
import cz.telvotor.progresguru.ui.notifications.waitFor
import cz.telvotor.progresguru.user.UserManager
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import shop.ShopServer

@RunWith(RobolectricTestRunner::class)
class FirebaseTokenTest {

    private val app = RuntimeEnvironment.getApplication()

    private val token = "token-z-firebase"

    @Before
    fun firebaseHoldsAToken() {
        // Firebase keeps its state in statics, which outlive a test's application: start it afresh
        // with its init provider, as Android does before the application starts.
        FirebaseApp.clearInstancesForTest()
        // Nulling the static store drops any store left from an earlier test, so a fresh one is
        // made for this test's application.
        ReflectionHelpers.setStaticField(FirebaseMessaging::class.java, "store", null)
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
        // Without Google Play services no token can be had here: this one was got earlier and is kept
        // where Firebase keeps it (for this app version, and fresh).
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        // The entry is stored as JSON with token, appVersion and timestamp fields. The version is
        // the installed version code and the timestamp is the current time.
        val kept = JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis())
        // The key is built from the sender id in the app's resources, so the token is filed under
        // the same sender the app uses.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|${app.getString(R.string.gcm_defaultSenderId)}|*", kept.toString()).commit()
    }

    @Test
    fun launcherRegistersTheCurrentToken() {
        logInJana()
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // The token reaches the server only some time after the launcher starts, so the test
        // polls. waitFor fails after 10 seconds if the token never arrives.
        waitFor { ShopServer.user(JANA)!!.firebaseToken == token }
    }

    @Test
    fun loginRegistersTheCurrentToken() {
        // The server knows this device from an earlier login, so the e-mail login goes straight on.
        ShopServer.logIn(JANA, UserManager.deviceId)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email).setText(JANA)
        login.findViewById<EditText>(R.id.password).setText("heslo123")
        // The click starts the login call, and waitFor below gives it up to 10 seconds to register
        // the token.
        login.findViewById<android.view.View>(R.id.login_button).performClick()
        waitFor { ShopServer.user(JANA)!!.firebaseToken == token }
    }
}
