/*
 * Keeps one queue of books to download for the whole process. A cursor, step, moves through it as
 * DownloadService takes books with canGoNext and getNext. Adding books marks them Waiting and
 * either starts the service or, if a download is already running, broadcasts the Waiting state.
 * Cancelling marks a book Canceled where it stands, and removeItem later purges those books while
 * keeping the cursor on the same following book.
 */
package cz.telvotor.progresguru.features.downloading

import android.content.Context
import android.content.Intent
import cz.telvotor.progresguru.database.relations.BookDetail

object DownloadQueue {
    val queue = arrayListOf<BookDetail>()
    /**
     * Index of the next book to hand out, so the current book is at step - 1.
     */
    private var step: Int = 0

    val isEmpty get() = queue.isEmpty()

    /**
     * Starts the service if idle; otherwise broadcasts Waiting with the added book's id (null when
     * a list is added).
     */
    private fun download(context: Context, item: BookDetail? = null) {
        if (!DownloadService.isDownloading) {
            val i = Intent(context, DownloadService::class.java)
            i.action = DownloadService.ACTION_DOWNLOAD
            context.startService(i)
        } else {
            context.sendBroadcast(
                Intent()
                    .putExtra("id", item?.book?.ean)
                    .putExtra("state", DownloadState.Waiting)
                    .setAction(DownloadService.ACTION_DOWNLOAD_STATE_CHANGED)
            )
        }
    }

    /**
     * Clears the queue, resets the cursor and the running flag, and sends no broadcast.
     */
    fun forceStop() {
        DownloadService.isDownloading = false
        queue.clear()
        step = 0
    }

    fun add(context: Context, item: BookDetail) {
        item.downloadState = DownloadState.Waiting
        queue += item
        download(context, item)
    }

    fun add(context: Context, books: List<BookDetail>) {
        books.forEach { it.downloadState = DownloadState.Waiting }
        queue += books
        download(context)
    }

    /**
     * Putting the item back at the same index keeps step valid and swaps in the passed instance,
     * since equality is by ean only. The cancel intent is sent even when the book is not in the
     * queue.
     */
    fun remove(context: Context, item: BookDetail) {
        if (queue.contains(item)) {
            val index = queue.indexOf(item)
            item.downloadState = DownloadState.Canceled
            queue.removeAt(index)
            queue.add(index, item)
        }
        val i = Intent(context, DownloadService::class.java)
        i.action = DownloadService.ACTION_CANCEL_DOWNLOAD
        context.startService(i)
    }

    /**
     * Moves step back by one for the removed book.
     */
    fun remove(bookId: Long?) {
        queue.find { it.book.ean == bookId }?.let {
            queue.remove(it)
            step--
        }
    }

    fun removeItem() {
        // Canceled items already handed out move step back, so it stays on the same following item.
        step -= queue.take(step).count { it.downloadState == DownloadState.Canceled }
        queue.removeAll { it.downloadState == DownloadState.Canceled }
    }

    fun find(cond: (book: BookDetail) -> Boolean) = queue.find(cond)

    fun contains(bookId: Long) = find { it.book.ean == bookId } != null

    /**
     * Needs at least one getNext first, because step 0 reads index -1.
     */
    fun getCurrent() = queue[step - 1]

    fun getAt(index: Int) = queue[index]

    /**
     * Returns the book at step, then moves the cursor forward.
     */
    fun getNext(): BookDetail = queue[step++]

    fun canGoNext() = step <= queue.lastIndex
}
