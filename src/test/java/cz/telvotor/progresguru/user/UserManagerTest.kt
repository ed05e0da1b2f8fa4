/*
 * Runs the whole logout from the shelf's toolbar menu end to end. It logs a user in through
 * ShopServer, stores a downloaded book (its database rows and file path) and queues another
 * download. It opens MainActivity, waits for its first load and confirms the logout dialog.
 * Afterwards the saved user and settings, the book, its file, the queue and the downloading flag
 * must be gone, AudioService stopped, and the shelf finished with LoginActivity as its only
 * started screen. A fresh LauncherActivity in the same process must also lead to login.
 */
package cz.telvotor.progresguru.user

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import cz.telvotor.objectsaver.ObjectSaver
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.features.downloading.DownloadQueue
import cz.telvotor.progresguru.features.downloading.DownloadService
import cz.telvotor.progresguru.features.playing.AudioService
import cz.telvotor.progresguru.ui.auth.LauncherActivity
import cz.telvotor.progresguru.ui.auth.LoginActivity
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.progresguru.utils.helpers.FileHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
class UserManagerTest {

    @Test
    fun logoutFromMenuRemovesUserAndBooksAndLeavesOnlyLogin() {
        val app = RuntimeEnvironment.getApplication()
        val jana = ShopServer.logIn("jana@example.cz", UserManager.deviceId)
        UserManager.login(jana.accessToken, jana.refreshToken, jana.email)
        // A downloaded book: its row, a chapter and its file; and one waiting in the queue.
        val book = Book(1001, "Stín nad Vltavou", "stin-nad-vltavou", "Jana Horáková", null, null, null, 310)
        val file = FileHelper(app).getBookFile("01.wav", book)
        // runBlocking is needed because BooksManager's insert functions suspend.
        runBlocking {
            BooksManager.insert(book)
            BooksManager.insert(Chapter("Kapitola 01", file.path, 1, 1001, 1000))
        }
        DownloadQueue.queue.add(BookDetail(book, null, emptyList()))
        // The flag is set by hand so the test can see logout reset it.
        DownloadService.isDownloading = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The shelf's first load from the stand-in ends with the one-time id migration.
        repeat(200) {
            if (!UserManager.canEanToIdMigrate) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Fails when the migration did not finish within those rounds.
        assertFalse(UserManager.canEanToIdMigrate)

        // performIdentifierAction runs the logout item's handler as a tap on it would.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_logout, 0)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle runs the logout work posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        val saver = ObjectSaver(app)
        // Null from ObjectSaver means no User and no UserSettings are stored any more.
        assertNull(saver.find<User>())
        assertNull(saver.find<UserSettings>())
        assertFalse(file.exists())
        assertEquals(0, runBlocking { BooksManager.getBooks() }.size)
        assertTrue(DownloadQueue.isEmpty)
        assertFalse(DownloadService.isDownloading)
        // nextStoppedService records stopService calls; the one made must target AudioService.
        assertEquals(Intent(app, AudioService::class.java).component, shadowOf(app).nextStoppedService.component)
        assertTrue(activity.isFinishing)
        // Only LoginActivity may appear; a logout that also reopened another own screen would add
        // a second entry.
        assertEquals(listOf(LoginActivity::class.java.name), screensStartedBy(activity))

        // Started again from its launcher in the same process, the app finds nobody logged in.
        assertNull(UserManager.settings)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Half a second of looper time for the launcher to pick its first screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf(LoginActivity::class.java.name), screensStartedBy(launcher))
    }

    /** The app's own screens that the activity started, in order (not the system's permission dialogs). */
    private fun screensStartedBy(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .map { it.component?.className }.filter { it?.startsWith("cz.telvotor") == true }.toList()
}
