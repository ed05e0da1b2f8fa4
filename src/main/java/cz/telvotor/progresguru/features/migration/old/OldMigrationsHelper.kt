/*
 * Converts data from the old app's storage into new Book, Chapter and BookMark entities, returning
 * a MigrationResult so a missing file becomes an Error instead of an exception. Each suspend
 * function switches to the IO dispatcher before touching files or preferences. processOldBook
 * reads the EAN from the book's folder and adds any cached API data, and that EAN is then passed
 * to processOldChapter and processOldBookmark. processOldBookmark reads the book back from
 * BooksManager and matches chapters by path, so it depends on chapters already stored with the
 * paths processOldChapter gives them.
 */
package cz.telvotor.progresguru.features.migration.old

import cz.telvotor.objectsaver.ObjectSaver
import cz.telvotor.progresguru.api.response.BookData
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.features.downloading.DownloadService
import cz.telvotor.progresguru.features.migration.BookMarkException
import cz.telvotor.progresguru.features.migration.FileException
import cz.telvotor.progresguru.features.migration.MigrationManager
import cz.telvotor.progresguru.features.migration.MigrationResult
import cz.telvotor.progresguru.features.migration.old.model.OldBook
import cz.telvotor.progresguru.features.migration.old.model.OldChapter
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OldMigrationsHelper(
    private val migrationManager: MigrationManager,
    private val oldBooksSaver: ObjectSaver
) : CoroutineScope {

    /**
     * The getter returns Dispatchers.IO on every access, so withContext(coroutineContext) moves
     * the blocking reads off the caller's thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    /**
     * Its only parameter has a default, so Kotlin generates a no-argument constructor that Gson
     * can use, and JSON without "books" leaves the empty list.
     */
    data class OldDownloadedBooks(val books: ArrayList<BookData> = ArrayList())

    internal suspend fun processOldBook(oldBook: OldBook): MigrationResult = withContext(coroutineContext){
        /**
         * Parsed on every call; with nothing stored under "downloaded_books", apiBook is null and
         * zipUrl, description and size stay null.
         */
        val apiCache: OldDownloadedBooks? = oldBooksSaver.preferences.getString("downloaded_books", null)
            ?.let { oldBooksSaver.gson.fromJson(it, OldDownloadedBooks::class.java) }
        // Cached API data is matched to the old book by its name
        val apiBook: BookData? = apiCache?.books?.firstOrNull { it.name?.contains(oldBook.name, true) == true }
        /**
         * The EAN is expected as a text file named ean.txt directly inside the old book's root
         * folder.
         */
        val eanFile = File(oldBook.root, "ean.txt")
        if (eanFile.exists() && eanFile.isFile) {
            // toLong accepts only a plain signed integer, so text such as "123\n" throws
            // NumberFormatException, which propagates to the caller rather than being returned as
            // an Error.
            val ean = eanFile.readText().toLong()
            val book = oldBookToBook(ean, oldBook, apiBook)
            return@withContext MigrationResult.Success(book)
        } else {
            return@withContext MigrationResult.Error(FileException("Ean file is not a file or not exits\npath:${eanFile.path}"))
        }
    }

    internal suspend fun processOldChapter(ean: Long, oldChapter: OldChapter): MigrationResult = withContext(coroutineContext) {
        // Chapter order is derived from the file name alone through DownloadService.chapterOrder.
        val order = DownloadService.chapterOrder(oldChapter.file.name)
        if (oldChapter.file.exists() && oldChapter.file.isFile) {
            // The old file path is stored unchanged, which is the value processOldBookmark later
            // compares against.
            val chapter = Chapter(oldChapter.name, oldChapter.file.path, order, ean, oldChapter.duration)
            return@withContext MigrationResult.Success(chapter)
        } else {
            return@withContext MigrationResult.Error(FileException("Chapter file is not file or not exists"))
        }
    }

    internal suspend fun processOldBookmark(ean: Long, oldBook: OldBook): MigrationResult = withContext(coroutineContext){
        // Reads the migrated book back by EAN; its chapters must already be stored with ids for
        // the lookup below to give one.
        val newBook = BooksManager.getBook(ean)
        // A chapter matches only when its path equals the old current file's path exactly, and the
        // first match wins.
        val newChapterId = newBook.chapters.find { chapter -> chapter.path == oldBook.currentFile.path }?.id
        if (newChapterId != null) {
            // oldBook.time becomes the bookmark position, the same value oldBookToBook stores as
            // progress.
            return@withContext MigrationResult.Success(BookMark(oldBook.time, newChapterId, ean))
        } else {
            return@withContext MigrationResult.Error(BookMarkException("cant get chapter id for file: ${oldBook.currentFile}"))
        }
    }

    /**
     * slug is always null; a size that is not a whole number gives a null size.
     */
    private fun oldBookToBook(ean: Long, oldBook: OldBook, bookData: BookData?) = Book(
        ean = ean,
        name = oldBook.name,
        slug = null,
        author = oldBook.author,
        zipUrl = bookData?.zipUrl,
        description = bookData?.description,
        image = oldBook.coverFile().path,
        size = bookData?.size?.toIntOrNull(),
        progress = oldBook.time
    )
}
