/*
 * Keeps one Room database for the app and sends reads and writes for books, chapters and bookmarks
 * to the matching DAO, chosen by the item's runtime class or the reified type argument. init must
 * run before any other member, since database is lateinit and every DAO getter reads it. Each
 * operation runs inside withTransaction, so calls nested in another, such as updateOrCreate over a
 * collection, join the outer transaction. Deleting a BookDetail also removes its files on disk and
 * broadcasts the book's new download state.
 */
package cz.telvotor.progresguru.database

import android.content.Context
import android.content.Intent
import androidx.room.Room
import androidx.room.withTransaction
import cz.telvotor.progresguru.database.daos.DatabaseManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.features.downloading.DownloadService
import cz.telvotor.progresguru.features.downloading.DownloadState
import cz.telvotor.progresguru.utils.helpers.FileHelper

object BooksManager {
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var database: Database
    /**
     * A getter, so the DAO is fetched from the database on each access rather than cached.
     */
    val bookManager get() = database.bookManager()
    val chapterManager get() = database.chapterManager()
    val bookmarkManager get() = database.bookmarkManager()

    fun init(context: Context) {
        // Multi-instance invalidation lets instances of this database opened in other processes
        // learn of table changes.
        database = Room.databaseBuilder(
            context,
            Database::class.java, "ProgressGuru"
        ).enableMultiInstanceInvalidation().build()
    }

    suspend fun getBook(id: Long) = database.withTransaction {
        bookManager.getWithChaptersAndProgress(id)
    }

    @Suppress("UNCHECKED_CAST")
    suspend inline fun <reified T : Any> getAll(): List<T> = database.withTransaction {
        // The match is on the exact class, so a subtype or an unlisted entity reaches the else
        // branch and throws.
        when (T::class) {
            Book::class -> bookManager.getAll()
            Chapter::class -> chapterManager.getAll()
            BookMark::class -> bookmarkManager.getAll()
            else -> throw RoomEntityException(T::class)
        } as List<T>
    }

    suspend fun getBooks(): List<BookDetail> = database.withTransaction {
        bookManager.getAllWithChapters()
    }

    suspend fun getAllBookDetails(): List<BookDetail> = database.withTransaction {
        bookManager.getAllDetails()
    }

    /**
     * Long ids cover Book and BookMark; Chapter ids are Int and use the overload below.
     */
    suspend inline fun <reified T : Any> get(id: Long): T = database.withTransaction {
        when (T::class) {
            Book::class -> bookManager.get(id)
            BookMark::class -> bookmarkManager.get(id)
            else -> throw RoomEntityException(T::class)
        } as T
    }

    suspend inline fun <reified T : Any> get(id: Int): T = database.withTransaction {
        when (T::class) {
            Chapter::class -> chapterManager.get(id)
            else -> throw RoomEntityException(T::class)
        } as T
    }


    suspend fun <T> update(item: T) = database.withTransaction {
        // The branch follows the item's runtime class, and a null item throws at the non-null
        // assertion.
        when (item!!::class) {
            Book::class -> bookManager.update(item as Book)
            Chapter::class -> chapterManager.update(item as Chapter)
            BookMark::class -> bookmarkManager.update(item as BookMark)
            else -> throw RoomEntityException(item)
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> insert(item: T) = database.withTransaction {
        // every entity DAO shares the insert of DatabaseManager
        (when (item!!::class) {
            Book::class -> bookManager
            Chapter::class -> chapterManager
            BookMark::class -> bookmarkManager
            else -> throw RoomEntityException(item)
        } as DatabaseManager<T>).insert(item)
    }

    /**
     * Unlike update and insert, this matches the declared type T, so passing an item typed as a
     * supertype throws RoomEntityException.
     */
    suspend inline fun <reified T> delete(item: T): Int = database.withTransaction {
        when (T::class) {
            Book::class -> bookManager.delete(item as Book)
            Chapter::class -> chapterManager.delete(item as Chapter)
            BookMark::class -> bookmarkManager.delete(item as BookMark)
            else -> throw RoomEntityException(T::class)
        }
    }

    suspend fun <T> updateOrCreate(item: T) {
        database.withTransaction<Unit> {
            when (item!!::class) {
                Book::class -> {
                    item.also {
                        it as Book
                        // Books are found by ean, which is also the key passed to get.
                        if (bookManager.contains(it.ean)) {
                            // keep the cover image already stored for this book
                            val exist = get<Book>(it.ean)
                            if (exist.image != null) {
                                it.image = exist.image
                            }
                            update(it)
                        } else insert(it)
                    }
                }

                Chapter::class -> {
                    // Chapters are found by id and then updated or inserted.
                    item.also { if (chapterManager.contains((it as Chapter).id)) update(it) else insert(it) }
                }

                BookMark::class -> {
                    (item as BookMark).also {
                        // An id of -1 marks a bookmark that is not yet saved, so it is always
                        // inserted. Otherwise the book's stored row is updated, under its own id.
                        if (it.id == -1 || !bookmarkManager.contains(it.bookId))
                            insert(it) else update(it.apply { id = bookmarkManager.get(bookId!!).id })
                    }
                }

                else -> throw RoomEntityException(item)
            }
        }
    }

    /**
     * Each inner updateOrCreate joins this transaction, so an exception on any item rolls back the
     * whole collection.
     */
    suspend fun <T> updateOrCreate(collection: Collection<T>) = database.withTransaction {
        collection.forEach {
            updateOrCreate(it)
        }
    }

    suspend fun deleteAll() = database.withTransaction {
        database.clearAllTables()
    }

    fun close() = database.close()

    suspend fun delete(context: Context, book: BookDetail?) = database.withTransaction {
        val fileHelper = FileHelper(context)
        // A null book passes a null slug to getBookDir.
        val bookDir = fileHelper.getBookDir(book?.book?.slug)
        book?.bookmark?.also {
            bookmarkManager.delete(it)
            book.bookmark = null
        }
        book?.chapters?.forEach {
            // A chapter row is deleted only when its file was deleted, so a failed file delete
            // keeps the row.
            if (fileHelper.deleteFile(it.path))
                chapterManager.delete(it)
        }
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // removed.
        bookDir.listFiles()?.forEach {
            it.delete()
        }
        // The broadcast carries the ean under "id" and the NotDownloaded state; it is sent even
        // when book is null, with a null id.
        val intent: Intent = Intent().putExtra("id", book?.book?.ean)
            .putExtra("state", DownloadState.NotDownloaded)
            .setAction(DownloadService.ACTION_DOWNLOAD_STATE_CHANGED)
        context.sendBroadcast(intent)
    }
}
