/*
 * Thin layer over BookStorage: it lists the old app's books, read fresh from the database each
 * time, and deletes them one by one.
 */
package cz.telvotor.progresguru.features.migration.old.repo

import cz.telvotor.progresguru.features.migration.old.model.OldBook

class BookRepository(private val storage: BookStorage) {

    /**
     * Read from the storage on every access.
     */
    val allBooks: List<OldBook>
        get() = storage.getAll()

    /**
     * Removes the book's record (its chapters are stored within it); returns the rows deleted.
     */
    fun deleteBook(book: OldBook): Int = storage.delete(book)
}
