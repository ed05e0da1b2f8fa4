/*
 * SQLiteOpenHelper for the earlier app version's database file, at schema version 1. It has a
 * single books table whose root path is the primary key and whose json column holds the serialised
 * book.
 */
package cz.telvotor.progresguru.features.migration.old.repo

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The earlier app version's book store: one row per book, keyed by the book's folder, with the
 * book itself as JSON. The file is created empty when it does not exist yet.
 */
class InternalDb(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    companion object {
        const val NAME = "internal.db"
        const val VERSION = 1

        const val TABLE_BOOKS = "books"
        const val COLUMN_ROOT = "root"
        const val COLUMN_JSON = "json"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_BOOKS ($COLUMN_ROOT TEXT PRIMARY KEY, $COLUMN_JSON TEXT NOT NULL)")
    }

    /**
     * With VERSION at 1, a file this helper created never has a lower version, so this is not
     * reached.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
