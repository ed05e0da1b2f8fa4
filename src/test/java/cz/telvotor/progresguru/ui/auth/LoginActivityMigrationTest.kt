/*
 * Tests LoginActivity when the launcher opens it after a migration, with the old account's e-mail
 * and the migration flag in its intent. Setup starts Firebase and puts one migrated book in
 * BooksManager. Logging in with the same e-mail keeps the books and opens MainActivity. A
 * different e-mail first shows a dialog naming the old account: No clears the e-mail field and
 * keeps the books, while Yes logs in and deletes them. The last test runs MigrationManager on old
 * preferences first and checks that the display mode and last book carry over into UserManager's
 * settings and their stored copy.
 */
package cz.telvotor.progresguru.ui.auth

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.provider.FirebaseInitProvider
import cz.telvotor.objectsaver.ObjectSaver
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.features.migration.MigrationManager
import cz.telvotor.progresguru.model.DisplayMode
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.user.UserSettings
import java.time.Duration
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class LoginActivityMigrationTest {

    @Before
    fun firebaseAndMigratedBook() = runBlocking {
        // On a device Firebase's init provider starts it; Robolectric starts no providers.
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
        // Only the EAN and title are set, because one book is enough to tell kept books from
        // deleted ones.
        BooksManager.updateOrCreate(Book(8594000010017, "Stín nad Vltavou", null, null, null, null, null, null))
    }

    @Test
    fun sameEmailKeepsTheMigratedBooks() {
        val login = openLogin(oldEmail = "jana@example.cz")

        logIn(login, "jana@example.cz", "heslo123")
        // Waits for the login to finish; the asserts below run only once a user with an e-mail is
        // set.
        await { UserManager.user?.email != null }

        // The e-mail matches the old account's, so no confirmation dialog appears.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("jana@example.cz", UserManager.user?.email)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertEquals(1, runBlocking { BooksManager.getBooks() }.size)
    }

    @Test
    fun otherEmailAsksAndDeletesTheBooksOnlyOnYes() {
        val login = openLogin(oldEmail = "petr@example.cz")

        logIn(login, "jana@example.cz", "heslo123")
        // The looper idle inside logIn is enough for this dialog to appear, without calling await.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(login.getString(R.string.migration_login_description, "petr@example.cz"), dialog.findViewById<TextView>(android.R.id.message)?.text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // No cancels the login and empties the e-mail field so another address can be typed;
        // nothing is deleted.
        assertEquals("", login.findViewById<EditText>(R.id.email).text.toString())
        assertEquals(1, runBlocking { BooksManager.getBooks() }.size)

        logIn(login, "jana@example.cz", "heslo123")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for both the login and the deletion, in whatever order they finish.
        await { UserManager.user?.email != null && runBlocking { BooksManager.getBooks() }.isEmpty() }

        assertEquals("jana@example.cz", UserManager.user?.email)
        assertTrue(runBlocking { BooksManager.getBooks() }.isEmpty())
    }

    @Test
    fun loginKeepsTheMigratedSettings() {
        val app = RuntimeEnvironment.getApplication()
        // Seeds old-version preferences: a login hash plus a grid display mode and the last book's
        // EAN. The migration turns the last two into settings.
        app.getSharedPreferences("progresguru", Context.MODE_PRIVATE).edit()
            .putString("loginHash", "3f2a9c").putString("displayMode", "grid").putLong("currentBook", 8594000010017).commit()
        var migrated = false
        // The migration reports through its callback. The test waits for that, so the settings
        // exist before the login starts.
        MigrationManager(app).migrate { migrated = true }
        await { migrated }
        val login = openLogin(oldEmail = "jana@example.cz")

        logIn(login, "jana@example.cz", "heslo123")
        await { UserManager.user?.email != null }

        // The login must keep the migrated settings instead of replacing them with defaults, so
        // grid mode and the last played book survive.
        assertEquals(UserSettings(displayMode = DisplayMode.GRID, lastPlayedBook = 8594000010017), UserManager.settings)
        // The stored copy matches the one in memory, so a restart gets the same settings.
        assertEquals(UserManager.settings, ObjectSaver(app).find<UserSettings>())
    }

    private fun openLogin(oldEmail: String): LoginActivity {
        // Uses the same extras the launcher sends after migrating: the old e-mail and the
        // migration flag.
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra("email", oldEmail)
            .putExtra("migration", true)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun logIn(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.login_button).performClick()
        // Idling runs the click's posted work, which is where the confirmation dialog appears.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the login call and the background work run until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // Stops after 10 seconds even if the condition never holds. Unlike waitFor it does not
        // fail itself; the asserts that follow do.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}
