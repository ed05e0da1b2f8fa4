/*
 * Room write operations shared by every DAO here, typed to its entity.
 */
package cz.telvotor.progresguru.database.daos

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface DatabaseManager<T: Any?> {
    /**
     * REPLACE removes a row with the same key first, so insert overwrites.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: T)
    @Update
    fun update(item: T)
    /**
     * Returns the number of rows removed, 0 when none match.
     */
    @Delete
    fun delete(item: T): Int
}
