/*
 * Checks BooksManager.updateOrCreate against the database. A stored book takes an incoming cover
 * only when it has none, while its other fields follow the newest data. Saving a second bookmark
 * for the same book replaces the stored row rather than adding one.
 */
package cz.telvotor.progresguru.database

import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.BookMark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BooksManagerTest {

    @Test
    fun updateOrCreateKeepsStoredCover() = runBlocking {
        BooksManager.updateOrCreate(Book(1, "Kniha", "kniha", null, null, null, null, 5))
        // A book without a cover takes the incoming one.
        BooksManager.updateOrCreate(Book(1, "Kniha", "kniha", null, null, null, "/books/kniha/obalka.jpg", 5))
        assertEquals("/books/kniha/obalka.jpg", BooksManager.get<Book>(1L).image)

        // A new name and a new cover: the name is taken, the cover stored earlier stays.
        BooksManager.updateOrCreate(Book(1, "Kniha 2. vydání", "kniha", null, null, null, "http://127.0.0.1/obalka.png", 6))
        val stored = BooksManager.get<Book>(1L)
        assertEquals("Kniha 2. vydání", stored.name)
        assertEquals("/books/kniha/obalka.jpg", stored.image)
    }

    @Test
    fun newBookmarkOfABookUpdatesItsStoredRow() = runBlocking(Dispatchers.IO) {
        BooksManager.updateOrCreate(BookMark(1000L, null, 1L))
        BooksManager.updateOrCreate(BookMark(5000L, null, 1L))
        // Only the newer value, 5000, is left, in a single row.
        assertEquals(listOf(5000L), BooksManager.bookmarkManager.getAll().map { it.value })
    }
}
