/*
 * Exercises how the launcher handles a login left by the old app version, which is kept in the
 * progresguru preferences as userName and loginHash. Each test seeds those preferences, starts
 * LauncherActivity and advances the main looper with real sleeps in between. The sleeps are needed
 * because the hash check against the shop server and the migration run in the background. A valid
 * hash migrates the old book database and shows the new-version dialog. An invalid hash shows the
 * logout dialog and clears the old preferences. An unreachable server leaves the old login
 * untouched and closes the launcher with an error toast.
 */
package cz.telvotor.progresguru.ui.auth

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.features.migration.old.repo.InternalDb
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class LauncherActivityMigrationTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file the old version kept its login in. The launcher reads it and,
     * on an invalid hash, clears it.
     */
    private val oldPrefs = context.getSharedPreferences("progresguru", Context.MODE_PRIVATE)

    @Test
    fun validOldLoginMigratesAndAsksToLogInAgain() {
        // Builds an old-format book folder with one chapter file. Its ean.txt holds the EAN that
        // the migrated book is later looked up by.
        val root = File(context.filesDir, "old/kniha").apply { mkdirs() }
        File(root, "ean.txt").writeText("8594000010017")
        File(root, "01.mp3").writeText("audio")
        // The old database row points at the folder and stores the book as JSON: one chapter with
        // duration 1000, and a saved time of 500 in that chapter. The migration reads its books
        // from here.
        InternalDb(context).writableDatabase.insert(InternalDb.TABLE_BOOKS, null, ContentValues().apply {
            put(InternalDb.COLUMN_ROOT, root.path)
            put(InternalDb.COLUMN_JSON, """{"name":"Kniha","root":"$root","chapters":[{"name":"01","file":"$root/01.mp3","duration":1000}],"currentFile":"$root/01.mp3","time":500}""")
        })
        // The test server accepts this hash for this user and rejects the one used in the next
        // test.
        oldPrefs.edit().putString("userName", "jana@example.cz").putString("loginHash", "3f2a9c").commit()

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val dialog = awaitDialog()

        assertEquals(context.getString(R.string.new_version_app_desc), dialog.findViewById<TextView>(android.R.id.message)?.text)
        // The dialog only appears after the migration, so the book is already in the new database
        // with its one chapter.
        assertEquals(1, runBlocking { BooksManager.getBook(8594000010017) }.chapters.size)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the main looper lets the click's handler start the next activity before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component?.className)
        // The login screen receives the old e-mail and the migration flag, which
        // LoginActivityMigrationTest relies on to compare the next login with the old account.
        assertEquals("jana@example.cz", started.getStringExtra("email"))
        assertTrue(started.getBooleanExtra("migration", false))
    }

    @Test
    fun invalidOldLoginShowsTheLogoutDialog() {
        oldPrefs.edit().putString("userName", "jana@example.cz").putString("loginHash", "neplatny").commit()

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val dialog = awaitDialog()

        assertEquals(context.getString(R.string.logout_message), dialog.findViewById<TextView>(android.R.id.message)?.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)
        // Choosing to log out wipes the whole old preferences file, not only the login keys.
        assertTrue(oldPrefs.all.isEmpty())
    }

    @Test
    fun uncheckedOldLoginIsKept() {
        oldPrefs.edit().putString("userName", "jana@example.cz").putString("loginHash", "3f2a9c").commit()
        // With the server down, the hash cannot be judged valid or invalid.
        ShopServer.unavailable = true

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Runs up to 100 rounds of 100 ms looper time plus a 20 ms real sleep, stopping early once
        // the launcher finishes. There is no dialog to wait for here.
        repeat(100) { if (!launcher.isFinishing) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) } }

        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(launcher.isFinishing)
        assertEquals(context.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast())
        // An unchecked login is neither migrated nor cleared, so a later start still finds it.
        assertEquals("3f2a9c", oldPrefs.getString("loginHash", null))
    }

    /** Lets the hash check, the delay and the migration run until the launcher shows its dialog. */
    private fun awaitDialog(): AlertDialog {
        // Gives up after 10 seconds of real time. The cast below then fails on null, because no
        // dialog was shown.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            // Both steps are needed: advancing the looper clock releases posted delays, and the
            // real sleep gives background work time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
}
