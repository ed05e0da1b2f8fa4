/*
 * Launch screen that decides where the user goes. With neither a current nor an old login, it
 * opens the login screen after a short delay. Otherwise getMe takes over. An old login is checked
 * by checkHash on a worker thread, and the result leads to migration followed by a dialog, a
 * logout dialog, or closing with an error toast. A current login uploads the Firebase messaging
 * token and goes through loadData, which migrates when it can before opening MainActivity.
 */
package cz.telvotor.progresguru.ui.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import com.google.firebase.messaging.FirebaseMessaging

import cz.telvotor.api.call
import cz.telvotor.api.get
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.endpoints.AuthApi
import cz.telvotor.progresguru.api.endpoints.NotificationApi
import cz.telvotor.progresguru.api.request.CheckHashRequest
import cz.telvotor.progresguru.api.request.FbTokenRequest
import cz.telvotor.progresguru.api.response.CheckHashResponse
import cz.telvotor.progresguru.features.migration.MigrationManager
import cz.telvotor.progresguru.features.playing.AudioConnection
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.viewModels.ViewModelFactory
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.uiutils.runDelayed
import cz.telvotor.uiutils.toast

import kotlin.concurrent.thread

class LauncherActivity : BaseActivity(
    layoutId = R.layout.activity_launcher,
    config = ActivityConfig.TRANSPARENT_LIGHT
) {
    lateinit var root: ViewGroup
    lateinit var manager: MigrationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = findViewById(R.id.root)
        manager = MigrationManager(this)

        // Either login being present sends the flow into getMe.
        if (!UserManager.loggedIn && !manager.isOldLoggedIn()) {
            // The 400 ms wait keeps this screen visible briefly. Calling finish stops Back from
            // returning here.
            runDelayed(400) {
                elementContext.startActivity(Intent(elementContext, LoginActivity::class.java))
                finish()
            }
        } else {
            getMe()
        }
    }

    private fun getMe() {
        if (UserManager.isOldLogin) {
            checkHash { data ->
                if (data.valid == true) {
                    // When this manager can migrate, the dialog appears only after migration
                    // completes. Otherwise UserManager's own flag picks between the migration
                    // dialog and logout.
                    if (manager.canMigrate) {
                        runDelayed(400) {
                            manager.migrate {
                                showMigrateDialog(data.email)
                            }
                        }
                    } else {
                        if (UserManager.canMigrate) {
                            showMigrateDialog(data.email)
                        } else {
                            showLogoutDialog()
                        }
                    }
                } else if (data.valid == false) {
                    showLogoutDialog()
                } else {
                    // The check could not be made (offline, a server error), so the old login
                    // stays for the next start.
                    toast(this, R.string.error_unknown, Toast.LENGTH_LONG)
                    finish()
                }
            }
        } else {
            // The upload result is ignored, and navigation via loadData does not wait for the
            // token.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                NotificationApi().client()
                    .checkFbToken(FbTokenRequest(token, "android")).call {  }
            }
            loadData(true)
        }

        // Both branches obtain the activity-scoped AudioConnection, so the factory creates it if
        // none exists yet.
        ViewModelProvider(this, ViewModelFactory.get()).get(AudioConnection::class.java)
    }

    /**
     * The request runs on a worker thread, and the result always reaches the UI thread. A missing
     * body or any exception is reported as valid = null.
     */
    private fun checkHash(onResult: (CheckHashResponse) -> Unit) {
        thread {
            try {
                // These come from the old preferences and are null if those preferences or keys
                // are missing. They go into the request unchecked.
                val email = UserManager.oldPrefs?.getString("userName", null)
                val hash = UserManager.oldPrefs?.getString("loginHash", null)
                val resultData =
                    AuthApi().client().checkHash(CheckHashRequest(email, hash)).get()
                        ?.body

                runOnUiThread {
                    onResult(resultData ?: CheckHashResponse(null, null))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    onResult(CheckHashResponse(null, null))
                }
            }
        }
    }

    /**
     * With launchMain false, migration would run without leaving this screen. The only caller
     * shown passes true.
     */
    private fun loadData(launchMain: Boolean) {
        // Both branches wait 400 ms. With migration, MainActivity opens only in migrate's
        // completion callback.
        if (manager.canMigrate) {
            runDelayed(400) {
                Log.d("migration", "on")

                manager.migrate {
                    if (launchMain) {
                        elementContext.startActivity(Intent(elementContext, MainActivity::class.java))
                        finish()
                    }
                }
            }
        } else {
            Log.d("migration", "off")
            runDelayed(400) {
                if (launchMain) {
                    elementContext.startActivity(Intent(elementContext, MainActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * The dialog is non-cancelable, so the button is the only way forward. The extras pass the
     * checked email and a migration flag to LoginActivity.
     */
    private fun showMigrateDialog(email: String?) = AlertDialog.Builder(this)
        .setTitle(getString(R.string.new_version_app))
        .setMessage(getString(R.string.new_version_app_desc))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
            dialog.dismiss()
            val intent = Intent(elementContext, LoginActivity::class.java)
            intent.putExtra("email", email)
            intent.putExtra("migration", true)
            elementContext.startActivity(intent)
            finish()
        }
        .show()

    /**
     * The dialog is non-cancelable. Confirming calls UserManager.logout with this activity and
     * true, and starts no navigation here.
     */
    private fun showLogoutDialog() = AlertDialog.Builder(this)
        .setTitle(getString(R.string.new_version_app))
        .setMessage(getString(R.string.logout_message))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
            dialog.dismiss()
            UserManager.logout(this, true)
        }
        .show()
}
