/*
 * Checks DownloadQueue's bookkeeping without running DownloadService. Adding books starts the
 * service with ACTION_DOWNLOAD and marks later books Waiting. getNext hands out books in order.
 * Removing the current book marks it Canceled, keeps it current and sends ACTION_CANCEL_DOWNLOAD
 * until removeItem drops it. After forceStop, books added later are handed out again.
 */
package cz.telvotor.progresguru.features.downloading

import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.ui.shelf.nextStartedService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {

    private fun book(ean: Long) = BookDetail(Book(ean, "Kniha $ean", "kniha-$ean", null, null, null, null, 1), null, emptyList())

    @Test
    fun canceledBookLeavesQueueAndNextOneFollows() {
        val app = RuntimeEnvironment.getApplication()
        val first = book(1)
        val second = book(2)
        DownloadQueue.add(app, listOf(first, second))
        assertEquals(DownloadService.ACTION_DOWNLOAD, nextStartedService(DownloadService::class.java).action)
        // Only the second book waits; the first is about to be handed out.
        assertEquals(DownloadState.Waiting, second.downloadState)

        // The service takes the first book, and the user cancels it.
        assertSame(first, DownloadQueue.getNext())
        DownloadQueue.remove(app, first)
        assertEquals(DownloadState.Canceled, first.downloadState)
        // The canceled book stays current; only removeItem takes it off, after which the next book
        // can follow.
        assertSame(first, DownloadQueue.getCurrent())
        assertEquals(DownloadService.ACTION_CANCEL_DOWNLOAD, nextStartedService(DownloadService::class.java).action)
        DownloadQueue.removeItem()

        assertTrue(DownloadQueue.canGoNext())
        assertSame(second, DownloadQueue.getNext())
        // A finished book leaves the queue.
        DownloadQueue.remove(second.book.ean)
        // Removing the last book by its EAN leaves nothing to go to and an empty queue.
        assertFalse(DownloadQueue.canGoNext())
        assertTrue(DownloadQueue.isEmpty)
    }

    @Test
    fun booksAddedAfterAForcedStopAreDownloaded() {
        val app = RuntimeEnvironment.getApplication()
        DownloadQueue.add(app, listOf(book(1), book(2)))
        DownloadQueue.getNext()
        // A logout stops the downloads.
        DownloadQueue.forceStop()

        val next = book(3)
        DownloadQueue.add(app, next)
        // forceStop must not keep the queue from handing out books added later.
        assertSame(next, DownloadQueue.getNext())
        // Stops again so the queue is left with nothing running for the tests that follow.
        DownloadQueue.forceStop()
    }
}
