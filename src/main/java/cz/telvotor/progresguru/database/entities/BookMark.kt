/*
 * Room entity for one bookmark: a value with optional chapter and book ids.
 */
package cz.telvotor.progresguru.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bookmarks")
data class BookMark (
    var value: Long,
    var chapterId: Int?,
    var bookId: Long?
) {
    /**
     * Leaving id at 0 lets Room generate the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
