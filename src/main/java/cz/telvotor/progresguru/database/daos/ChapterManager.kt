/*
 * Room DAO for chapters, which adds a bulk delete by ids and an id lookup by book.
 */
package cz.telvotor.progresguru.database.daos

import androidx.room.Dao
import androidx.room.Query
import cz.telvotor.progresguru.database.entities.Chapter

@Dao
abstract class ChapterManager : DatabaseManager<Chapter> {
    @Query("SELECT * FROM chapters")
    abstract fun getAll(): List<Chapter>
    @Query("SELECT * FROM chapters WHERE id = :id")
    abstract fun get(id: Int): Chapter
    @Query("SELECT CASE WHEN Exists(SELECT * FROM chapters c WHERE c.id = :chapterId) THEN 1 ELSE 0 END")
    abstract fun contains(chapterId: Int): Boolean
    /**
     * Deletes every listed id in one statement, since Room expands the list into bound parameters.
     */
    @Query("DELETE FROM chapters WHERE id in (:idList)")
    abstract fun delete(idList: List<Int>)
    /**
     * Returns only the ids, the form that delete(idList) takes.
     */
    @Query("SELECT id FROM chapters WHERE bookId = :bookId")
    abstract fun getIdsByBook(bookId: Int): List<Int>
}
