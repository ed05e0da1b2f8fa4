/*
 * Room entity for one books row, keyed by the EAN number, with progress starting at 0.
 */
package cz.telvotor.progresguru.database.entities

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "books")
data class Book (
    @PrimaryKey @NonNull
    var ean: Long,
    val name: String?,
    val slug: String?,
    val author: String?,
    val zipUrl: String?,
    val description: String?,
    var image: String?,
    val size: Int?,
    var progress: Long = 0
) {
    /**
     * Formats the size label, so size 120 gives "120 MB" and null gives "null MB".
     */
    @Ignore
    fun getSizeFormatted() = "$size MB"
}
