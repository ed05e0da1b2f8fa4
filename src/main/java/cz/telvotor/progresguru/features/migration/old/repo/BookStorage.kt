/*
 * Reads the old books table. Moshi parses each row's json column into an OldBook, converting File
 * fields through FileAdapter. Rows are deleted by the path of the book's folder in the root
 * column.
 */
package cz.telvotor.progresguru.features.migration.old.repo

import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import cz.telvotor.progresguru.features.migration.old.model.OldBook
import java.io.File

/**
 * Reads and deletes the JSON rows of InternalDb. Files are stored as their paths.
 */
class BookStorage(private val db: InternalDb, moshi: Moshi) {

    /**
     * newBuilder keeps the given Moshi's adapters and adds FileAdapter, leaving that Moshi
     * instance unchanged.
     */
    private val adapter = moshi.newBuilder()
        .add(FileAdapter())
        .build()
        .adapter(OldBook::class.java)

    /**
     * Every stored book, in the table's order.
     */
    fun getAll(): List<OldBook> {
        val books = arrayListOf<OldBook>()
        db.readableDatabase.query(
            InternalDb.TABLE_BOOKS,
            arrayOf(InternalDb.COLUMN_JSON),
            null, null, null, null, null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A row whose JSON parses to null is skipped. Malformed JSON makes Moshi throw,
                // which ends the whole read.
                adapter.fromJson(cursor.getString(0))?.let { books.add(it) }
            }
        }
        return books
    }

    /**
     * Returns the number of rows deleted, 0 when the book was not stored.
     */
    fun delete(book: OldBook): Int {
        return db.writableDatabase.delete(
            InternalDb.TABLE_BOOKS,
            "${InternalDb.COLUMN_ROOT} = ?",
            arrayOf(book.root.path)
        )
    }

    class FileAdapter {
        @ToJson
        fun toJson(file: File): String = file.path

        @FromJson
        fun fromJson(path: String): File = File(path)
    }
}
