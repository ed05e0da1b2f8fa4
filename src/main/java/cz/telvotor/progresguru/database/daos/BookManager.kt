/*
 * Room DAO for the books table, keyed by ean; insert, update and delete come from DatabaseManager.
 * The detail reads return BookDetail relations and run in a transaction so related rows are read
 * together.
 */
package cz.telvotor.progresguru.database.daos

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.relations.BookDetail

@Dao
abstract class BookManager : DatabaseManager<Book> {
    /**
     * Same query and result type as getAllDetails.
     */
    @Transaction
    @Query("SELECT * FROM books")
    abstract fun getAllWithChapters(): List<BookDetail>
    @Query("SELECT * FROM books")
    abstract fun getAll(): List<Book>
    @Transaction
    @Query("SELECT * FROM books")
    abstract fun getAllDetails(): List<BookDetail>
    /**
     * The CASE maps EXISTS to 1 or 0, which Room reads as a Boolean.
     */
    @Query("SELECT CASE WHEN Exists(SELECT * FROM books b WHERE b.ean = :bookId) THEN 1 ELSE 0 END")
    abstract fun contains(bookId: Long): Boolean
    @Transaction
    @Query("SELECT * FROM books WHERE ean = :id")
    abstract fun getWithChaptersAndProgress(id: Long): BookDetail
    /**
     * Returns the plain row without relations.
     */
    @Query("SELECT * FROM books WHERE ean = :id")
    abstract fun get(id: Long): Book
}
