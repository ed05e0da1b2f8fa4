/*
 * Room DAO for bookmarks; its reads select by bookId, and writes come from DatabaseManager.
 */
package cz.telvotor.progresguru.database.daos

import androidx.room.Dao
import androidx.room.Query
import cz.telvotor.progresguru.database.entities.BookMark

@Dao
abstract class BookmarkManager : DatabaseManager<BookMark> {
    @Query("SELECT * FROM bookmarks")
    abstract fun getAll(): List<BookMark>
    /**
     * If several bookmarks share a bookId, Room returns the first matching row.
     */
    @Query("SELECT * FROM bookmarks WHERE bookId = :bookId")
    abstract fun get(bookId: Long): BookMark
    /**
     * A null bookId makes the SQL comparison never true, so the result is false.
     */
    @Query("SELECT CASE WHEN Exists(SELECT * FROM bookmarks b WHERE b.bookId = :bookId) THEN 1 ELSE 0 END")
    abstract fun contains(bookId: Long?): Boolean
}
