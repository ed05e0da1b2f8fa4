/*
 * Runs DownloadService against files on the shop server and a local HTTP server that can hold a
 * zip halfway, to check queuing during a download, canceling, failure reporting and chapter order.
 * A test puts a stored book into DownloadQueue and builds the service from the start intent the
 * queue sent. It then waits until the service stops itself and checks the broadcast state changes,
 * the notifications and the stored chapters. HeldZip's two latches fix the moment of each step:
 * sent means the first half is out, and release lets the rest follow.
 */
package cz.telvotor.progresguru.features.downloading

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.constants.AppConstants
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.progresguru.ui.shelf.logIn
import cz.telvotor.progresguru.ui.shelf.nextStartedService
import cz.telvotor.progresguru.ui.shelf.waitUntil
import cz.telvotor.progresguru.utils.helpers.FileHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The API address without its trailing api/ segment: the server root where book zips and
     * covers are served.
     */
    private val shop get() = AppConstants.apiUrl.removeSuffix("api/")
    /**
     * The notification manager's shadow, looked up again on each use.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Serves a zip of the stand-in, holding back its second half until released.
     */
    private class HeldZip(bytes: ByteArray) : AutoCloseable {
        // Counted down once the first half is flushed, so a test knows the download is under way.
        val sent = CountDownLatch(1)
        // The handler waits on this until the test counts it down; close counts it down too, so
        // the handler thread cannot stay blocked.
        val release = CountDownLatch(1)
        // Port 0 lets the system pick a free port, read back into url; the loopback address keeps
        // the server local.
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use {
                    // For a zip of 9 bytes, 4 go out first and the other 5 after release.
                    it.write(bytes, 0, bytes.size / 2)
                    it.flush()
                    sent.countDown()
                    release.await()
                    it.write(bytes, bytes.size / 2, bytes.size - bytes.size / 2)
                }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/kniha.zip"

        override fun close() {
            // Release comes before stop, so no handler is still waiting on the latch when the
            // server stops.
            release.countDown()
            server.stop(0)
        }
    }

    /**
     * Saves the book with its zip URL and a cover on the shop, then reads it back as a BookDetail
     * for the queue.
     */
    private fun storedBook(ean: Long, slug: String, zipUrl: String): BookDetail = runBlocking {
        BooksManager.updateOrCreate(Book(ean, "Kniha $ean", slug, null, zipUrl, null, "${shop}files/covers/$slug.png", 1))
        BooksManager.getBook(ean)
    }

    /**
     * Builds the service with the intent DownloadQueue started and gives it one start command with
     * start id 1.
     */
    private fun startService(): ServiceController<DownloadService> =
        Robolectric.buildService(DownloadService::class.java, nextStartedService(DownloadService::class.java))
            .create().startCommand(0, 1)

    /** Runs the started service until it stops itself, then ends it as the platform does. */
    private fun runService() = startService().apply {
        // isStoppedBySelf turns true once the service calls stopSelf.
        waitUntil { shadowOf(get()).isStoppedBySelf }
        destroy()
    }

    /** The (book id, state) pairs that were broadcast. */
    private fun states() = shadowOf(app).broadcastIntents
        .filter { it.action == DownloadService.ACTION_DOWNLOAD_STATE_CHANGED }
        .map { it.extras?.get("id") to it.getSerializableExtra("state") }

    @Test
    fun bookQueuedDuringDownloadWaitsThenFollows() {
        // The real zip is fetched first, so HeldZip serves the same bytes under its own URL.
        val zip = URL("${shop}files/books/tri-zlate-vlasy.zip").readBytes()
        HeldZip(zip).use { held ->
            DownloadQueue.add(app, storedBook(1, "tri-zlate-vlasy", held.url))
            val service = startService()
            // Waits until the first half is out, so the progress notification exists when it is
            // read.
            waitUntil { held.sent.count == 0L }
            val progress = notifications.getNotification(DownloadService.NOTIFICATION_ID)
            assertEquals(app.getString(R.string.download_channel_id_2), progress.channelId)
            // Only the start of the title is checked: the book name followed by an opening
            // parenthesis.
            assertTrue(progress.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Kniha 1 ("))

            // Added while the first download is held, so book 2 must be broadcast as Waiting.
            DownloadQueue.add(app, storedBook(2, "vesmir-za-hodinu", "${shop}files/books/vesmir-za-hodinu.zip"))
            held.release.countDown()
            waitUntil { shadowOf(service.get()).isStoppedBySelf }
            service.destroy()
        }
        // Book 2 goes Downloading only after book 1 is Downloaded, so one service run handles both
        // in order.
        assertEquals(listOf(
            1L to DownloadState.Downloading, 2L to DownloadState.Waiting, 1L to DownloadState.Downloaded,
            2L to DownloadState.Downloading, 2L to DownloadState.Downloaded
        ), states())
        // The two zips on the shop hold two and four chapters.
        assertEquals(listOf(2, 4), listOf(1L, 2L).map { runBlocking { BooksManager.getBook(it) }.chapters.size })
        assertTrue(DownloadQueue.isEmpty)
    }

    @Test
    fun removeCancelsRunningDownload() {
        val zip = URL("${shop}files/books/tri-zlate-vlasy.zip").readBytes()
        HeldZip(zip).use { held ->
            val book = storedBook(1, "tri-zlate-vlasy", held.url)
            DownloadQueue.add(app, book)
            val service = startService()
            waitUntil { held.sent.count == 0L }

            DownloadQueue.remove(app, book)
            // The cancel intent reaches the same running service as a second start command, with
            // start id 2.
            service.withIntent(nextStartedService(DownloadService::class.java)).startCommand(0, 2)
            waitUntil { shadowOf(service.get()).isStoppedBySelf }
            service.destroy()
            // Released only after the service is destroyed, so the held download ends after the
            // cancel.
            held.release.countDown()
            // Waiting for both Canceled broadcasts of book 1 makes sure the canceled download has
            // ended before the file and chapters are checked.
            waitUntil { states().count { it == 1L to DownloadState.Canceled } == 2 }
        }
        // No partial archive is left in the cache, and no chapters were stored.
        assertFalse(File(app.cacheDir, "archives/tri-zlate-vlasy.zip").exists())
        assertTrue(runBlocking { BooksManager.getBook(1) }.chapters.isEmpty())
        assertTrue(DownloadQueue.isEmpty)
    }

    @Test
    fun cancelingTheRunningBookGoesOnWithTheNext() {
        val zip = URL("${shop}files/books/tri-zlate-vlasy.zip").readBytes()
        HeldZip(zip).use { held ->
            val book = storedBook(1, "tri-zlate-vlasy", held.url)
            DownloadQueue.add(app, listOf(book, storedBook(2, "vesmir-za-hodinu", "${shop}files/books/vesmir-za-hodinu.zip")))
            val service = startService()
            waitUntil { held.sent.count == 0L }

            DownloadQueue.remove(app, book)
            // Here the service keeps running after the cancel and moves on to book 2, so the wait
            // is for book 2's Downloaded broadcast.
            service.withIntent(nextStartedService(DownloadService::class.java)).startCommand(0, 2)
            held.release.countDown()
            waitUntil { states().contains(2L to DownloadState.Downloaded) }
            service.destroy()
        }
        assertEquals(listOf(
            1L to DownloadState.Downloading, 1L to DownloadState.Canceled, 1L to DownloadState.Canceled,
            2L to DownloadState.Downloading, 2L to DownloadState.Downloaded
        ), states())
        // Book 1 keeps no chapters; book 2 gets its four.
        assertEquals(listOf(0, 4), listOf(1L, 2L).map { runBlocking { BooksManager.getBook(it) }.chapters.size })
        assertTrue(DownloadQueue.isEmpty)
    }

    @Test
    fun archiveFileIsCreated() {
        // An Archive file made by FileHelper must exist as a regular file.
        assertTrue(FileHelper(app).createFile("kniha.zip", FileHelper.FileType.Archive).isFile)
    }

    @Test
    fun failedDownloadIsReportedByNotificationOrOnShelf() {
        // No shelf in front (an earlier test's shelf may have left the flag set).
        MainActivity.active = false
        // This zip URL cannot be downloaded, so the service reports an error.
        DownloadQueue.add(app, storedBook(1, "neni", "${shop}files/books/neni.zip"))
        runService()
        // Matches notifications whose title is the download error text.
        val isError = { notification: Notification ->
            notification.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.book_download_error)
        }
        waitUntil { notifications.allNotifications.any(isError) }
        // single fails when the error notification was posted more than once.
        val error = notifications.allNotifications.single(isError)
        assertEquals("Kniha 1", error.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.download_channel_id_2), error.channelId)
        assertTrue(states().contains(1L to DownloadState.Error))

        // With a user logged in and the shelf resumed, the same failure must show as a dialog on
        // the shelf, titled with the error text and with the book name as its message.
        logIn()
        val shelf = Robolectric.buildActivity(MainActivity::class.java).setup()
        DownloadQueue.add(app, storedBook(2, "neni", "${shop}files/books/neni.zip"))
        runService()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Kniha 2" }
        assertEquals(app.getString(R.string.book_download_error),
            ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        shelf.pause()
    }

    @Test
    fun chapterOrderIsFirstNumberInName() {
        // The first run of digits counts and leading zeros drop; with no digits the result is 0,
        // and a number too big for Int also gives 0.
        assertEquals(12, DownloadService.chapterOrder("Kapitola 12 cast 3"))
        assertEquals(7, DownloadService.chapterOrder("07 Zaver"))
        assertEquals(0, DownloadService.chapterOrder("Uvod"))
        assertEquals(0, DownloadService.chapterOrder("Kapitola 99999999999"))
    }
}
