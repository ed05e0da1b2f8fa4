/*
 * Room database holding the books, chapters and bookmarks tables. Room generates the
 * implementation, and each abstract accessor returns the DAO for one of the three tables.
 */
package cz.telvotor.progresguru.database

import androidx.room.RoomDatabase
import cz.telvotor.progresguru.database.daos.BookManager
import cz.telvotor.progresguru.database.daos.BookmarkManager
import cz.telvotor.progresguru.database.daos.ChapterManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.entities.Chapter

/**
 * Schema version 1 with no migrations listed, so changing any entity means raising the version and
 * supplying a migration. exportSchema false stops Room writing a schema file.
 */
@androidx.room.Database(
    entities = [Book::class, Chapter::class, BookMark::class],
    version = 1,
    autoMigrations = [],
    exportSchema = false
)
abstract class Database : RoomDatabase() {
    abstract fun bookManager(): BookManager
    abstract fun chapterManager(): ChapterManager
    abstract fun bookmarkManager(): BookmarkManager
}
