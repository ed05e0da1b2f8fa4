/*
 * Room entity for one chapter row. Its bookId must match a book's ean, and deleting that book
 * deletes its chapters through the cascade. Only id takes part in equality and hashing.
 */
package cz.telvotor.progresguru.database.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(
    tableName = "chapters",
    foreignKeys = [
        ForeignKey(
            entity = Book::class,
            parentColumns = ["ean"],
            childColumns = ["bookId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
)
data class Chapter(
    var name: String?,
    val path: String?,
    val order: Int?,
    var bookId: Long?,
    val duration: Long?
) {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    /**
     * Ignored by Room, so it is never stored and is false after each load.
     */
    @Ignore
    var isPlaying: Boolean = false

    /**
     * Compares only id, so two chapters with the same id are equal whatever their other fields.
     * Unsaved chapters all have id 0 and are equal.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? Chapter)?.id == id
    }

    override fun hashCode(): Int = id

    /**
     * Leaves out id and isPlaying.
     */
    override fun toString(): String {
        return "Chapter(name=$name, path=$path, order=$order, bookId=$bookId, duration=$duration)"
    }
}
