/*
 * Checks that BookViewModel.updateMyBooks merges ShopServer's purchased books with copies the
 * device stored under their ean. Each copy's chapters and bookmark move to the shop entry once,
 * and UserManager.canEanToIdMigrate is then switched off. myBooks clears the LiveData value, asks
 * for a reload and waits for a non-null value, so every call sees a fresh list keyed by each
 * book's ean field.
 */
package cz.telvotor.progresguru.viewModels

import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.features.downloading.DownloadState
import cz.telvotor.progresguru.ui.shelf.logIn
import cz.telvotor.progresguru.ui.shelf.storeDownloadedBook
import cz.telvotor.progresguru.ui.shelf.waitUntil
import cz.telvotor.progresguru.user.UserManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookViewModelTest {

    private val model by lazy { ViewModelFactory.get().create(BookViewModel::class.java) }

    private fun myBooks(): Map<Long, cz.telvotor.progresguru.database.relations.BookDetail> {
        // Clearing first keeps waitUntil from accepting the previous list.
        model.myBooks.value = null
        model.updateMyBooks()
        waitUntil { model.myBooks.value != null }
        return model.myBooks.value!!.associateBy { it.book.ean }
    }

    @Test
    fun shopBooksTakeOverCopiesStoredUnderEanOnce() {
        logIn()
        // The earlier app version stored a downloaded book under its ean.
        val old = storeDownloadedBook(8594000010024, "Tři zlaté vlasy", "tri-zlate-vlasy", bookmark = true)

        val books = myBooks()
        assertEquals(setOf(1001L, 1002L), books.keys)
        assertEquals(DownloadState.NotDownloaded, books[1001]!!.downloadState)
        assertEquals(DownloadState.Downloaded, books[1002]!!.downloadState)
        // The downloaded shop book must carry exactly the chapters and bookmark the old copy had,
        // matched by id.
        assertEquals(old.chapters.map { it.id }, books[1002]!!.chapters.map { it.id })
        assertEquals(old.bookmark!!.id, books[1002]!!.bookmark!!.id)
        assertFalse(UserManager.canEanToIdMigrate)

        // Done once: a copy stored under its ean later on stays as it is.
        storeDownloadedBook(8594000010017, "Stín nad Vltavou", "stin-nad-vltavou")
        // With the flag off, the later copy is not merged: the shop list still has only 1001 and
        // 1002, and the copy keeps its chapters under its own ean.
        assertEquals(setOf(1001L, 1002L), myBooks().keys)
        assertTrue(runBlocking { BooksManager.getBook(8594000010017) }.hasChapters)
    }
}
