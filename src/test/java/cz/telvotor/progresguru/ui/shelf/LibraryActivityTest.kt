/*
 * Robolectric tests of LibraryActivity, where books are ticked in a list and downloaded through
 * DownloadQueue and DownloadService. They set login and network with the ShelfTestSupport helpers,
 * open the library, wait for its ListView to hold the expected rows, then click rows and the OK
 * button of the download bar. The first test follows a download end to end: the started service
 * intent is replayed into a built DownloadService, the library row is watched until it is
 * Downloaded, and MainActivity must then show the book with its chapters, cover and a
 * notification. The other two check the refusals: too little free space, and the question asked
 * off Wi-Fi.
 */
package cz.telvotor.progresguru.ui.shelf

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.features.downloading.DownloadQueue
import cz.telvotor.progresguru.features.downloading.DownloadService
import cz.telvotor.progresguru.features.downloading.DownloadState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import shop.ShopServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryActivityTest {

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openLibrary(rows: Int): LibraryActivity {
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        // childCount counts laid-out rows, so this waits until exactly rows books are loaded and
        // drawn; any other count times out in waitUntil.
        waitUntil { library.findViewById<ListView>(R.id.list).childCount == rows }
        return library
    }

    private fun LibraryActivity.row(position: Int) = findViewById<ListView>(R.id.list).getChildAt(position)

    /**
     * Names come from the adapter rather than the views, so the list reflects the adapter's order
     * for every item.
     */
    private fun LibraryActivity.rowNames() = findViewById<ListView>(R.id.list).adapter.let { adapter ->
        (0 until adapter.count).map { (adapter.getItem(it) as BookDetail).book.name }
    }

    @Test
    fun tickedBookIsDownloadedAndShownOnShelf() {
        // No shelf in front (an earlier test's shelf may have left the flag set).
        MainActivity.active = false
        logIn()
        network(ConnectivityManager.TYPE_WIFI)
        // The platform knows the length of the first chapter only.
        val chapterOne = File(app.filesDir, "books/tri-zlate-vlasy/Kapitola-01.wav").path
        // Only chapter one's path gets a duration of 2000, which is why the shelf later reports
        // 2000L for it and null for chapter two.
        ShadowMediaMetadataRetriever.addMetadata(chapterOne, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")

        // A third book whose id comes last and whose name comes first.
        ShopServer.user("jana@example.cz")!!.books.add(1004)
        val library = openLibrary(3)
        assertEquals(listOf("Český les", "Stín nad Vltavou", "Tři zlaté vlasy"), library.rowNames())
        // Row 2 is "Tři zlaté vlasy" by the order asserted above; ticking it shows the download
        // bar.
        library.row(2).performClick()
        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.downloadBar).visibility)
        library.findViewById<View>(R.id.btnOk).performClick()

        // The library only sends the start intent; the test builds the service from that intent
        // and delivers one start command with start id 1.
        val service = Robolectric.buildService(DownloadService::class.java, nextStartedService(DownloadService::class.java))
            .create().startCommand(0, 1)
        // The service stops itself once its work is done, so this is the point where the download
        // has ended.
        waitUntil { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        // The library marks the book downloaded.
        val list = library.findViewById<ListView>(R.id.list)
        // Row 2 is checked through the adapter item, so the library must update its own list when
        // the download finishes.
        waitUntil { (list.adapter.getItem(2) as BookDetail).downloadState == DownloadState.Downloaded }

        val shelf = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recycler = shelf.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { recycler.adapter!!.itemCount == 1 }
        val book = (recycler.adapter as ShelfAdapter).books.single()
        assertEquals("Tři zlaté vlasy", book.book.name)
        assertEquals(listOf("Kapitola 01" to 1, "Kapitola 02" to 2), book.chapters.map { it.name to it.order })
        assertEquals(listOf(2000L, null), book.chapters.map { it.duration })
        assertTrue(book.chapters.all { File(it.path!!).length() > 0 })
        assertEquals(File(app.filesDir, "books/tri-zlate-vlasy/tri-zlate-vlasy-cover.jpg").path, book.book.image)
        // The notification with id 1129 is posted by the finished download; its channel must be
        // the second download channel.
        val done = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1129)
        assertEquals(app.getString(R.string.download_channel_id_2), done.channelId)
    }

    @Test
    fun okNeedsTwiceTheSizeInFreeSpace() {
        // Offline the library lists the books stored in Room.
        network(null)
        // Free space in whole megabytes; the book below gets three quarters of it, so it fits once
        // but not twice. For example, 4000 free gives a size of 3000, and 2 × 3000 = 6000 exceeds
        // 4000, so OK must be refused.
        val freeMegabytes = (app.filesDir.freeSpace / (1024 * 1024)).toInt()
        runBlocking {
            BooksManager.updateOrCreate(Book(1, "Velká kniha", "velka", null, null, null, null, freeMegabytes * 3 / 4))
        }
        val library = openLibrary(1)
        library.row(0).performClick()
        library.findViewById<View>(R.id.btnOk).performClick()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.error_download_memory), shadowOf(dialog).title)
        // The refused download leaves nothing queued.
        assertTrue(DownloadQueue.isEmpty)
        // Unticking the row hides the download bar.
        library.row(0).performClick()
        assertEquals(View.GONE, library.findViewById<View>(R.id.downloadBar).visibility)
    }

    @Test
    fun offWifiDownloadAsksFirst() {
        logIn()
        // A mobile connection makes OK ask before anything is queued.
        network(ConnectivityManager.TYPE_MOBILE)
        val library = openLibrary(2)
        library.row(0).performClick()
        library.findViewById<View>(R.id.btnOk).performClick()

        // Checks the latest dialog is the Wi-Fi question, presses the given button and idles the
        // main looper so the button's work has run before the asserts.
        fun answer(button: Int) {
            val ask = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertEquals(app.getString(R.string.wifi_dialog_title), ask.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            ask.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Declining keeps the queue empty; a second OK asks again, and accepting queues row 0's
        // book and starts DownloadService with ACTION_DOWNLOAD.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(DownloadQueue.isEmpty)
        library.findViewById<View>(R.id.btnOk).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Stín nad Vltavou"), DownloadQueue.queue.map { it.book.name })
        assertEquals(DownloadService.ACTION_DOWNLOAD, nextStartedService(DownloadService::class.java).action)
        // DownloadQueue is shared by every test in the process, and no service runs here to work
        // through it, so the test stops it itself.
        DownloadQueue.forceStop()
    }
}
