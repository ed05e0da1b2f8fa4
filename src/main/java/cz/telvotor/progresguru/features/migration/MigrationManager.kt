/*
 * Moves the old app data into BooksManager and UserManager: books, their chapters and bookmarks
 * from the old repository, plus login and settings from the old shared preferences. migrate runs
 * the book migration and the user-settings migration in parallel on the IO dispatcher and gathers
 * every failure in migrationErrors. When both are done, it removes the old downloaded_books entry
 * and reports success on the main thread. An old book is deleted from the old repository only
 * after its chapters and bookmark have moved without error, so a later run retries what remains.
 */
package cz.telvotor.progresguru.features.migration

import android.content.Context
import android.util.Log
import cz.telvotor.objectsaver.ObjectSaver
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.features.migration.old.OldMigrationsHelper
import cz.telvotor.progresguru.features.migration.old.OldRepoData
import cz.telvotor.progresguru.model.DisplayMode
import cz.telvotor.progresguru.user.UserManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own CoroutineScope, so every launch and async here runs on Dispatchers.IO with the
 * error-recording handler.
 */
class MigrationManager(val context: Context) : CoroutineScope {
    private var oldBooksSaver = ObjectSaver(context)

    private val oldPrefs = context.getSharedPreferences(
        "progresguru",
        Context.MODE_PRIVATE
    )

    private val oldMigrationsHelper =
        OldMigrationsHelper(this, oldBooksSaver)

    /**
     * Filled by both parallel jobs and by the handler; migrate reads it after both finish. Nothing
     * here clears it, so errors from earlier calls still count.
     */
    internal val migrationErrors = arrayListOf<Throwable>()

    /**
     * The getter reads handler only when a coroutine starts, by which time handler is initialized
     * even though it is declared below.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + handler

    /**
     * Catches exceptions that escape a launched coroutine, records them and logs the whole list.
     */
    private val handler = CoroutineExceptionHandler { coroutineContext, throwable ->
        migrationErrors.add(throwable)
        log()
    }

    private val oldRepoData = OldRepoData(context)

    // check if data can be migrated
    val canMigrate: Boolean
        get() {
            // Migration is possible if the old preferences hold any key or the old repository
            // holds at least one book.
            val hasPrefs = oldPrefs.all.isNotEmpty()
            val hasBooks = oldRepoData.oldRepo.allBooks.isNotEmpty()
            return hasPrefs || hasBooks
        }

    fun isOldLoggedIn(): Boolean {
        return oldPrefs.getString("loginHash", null) != null
    }

    // migrate
    fun migrate(onMigrated: (Boolean) -> Unit) {
        launch {
            // Both jobs start at once. runCatching makes each one complete normally, so the awaits
            // below never throw and failures end up in migrationErrors.
            val deferreds = listOf(
                async { runCatching { migrateBooksAndChaptersAsync().await() }.onFailure { migrationErrors.add(it) } }, // migrate data
                async { runCatching { migrateUserData() }.onFailure { migrationErrors.add(it) } },
            )
            deferreds.forEach { it.await() }
            // Success means no error was recorded by either job.
            val success = migrationErrors.isEmpty()
            log()

            // delete old objectsaver saved data
            val editor = oldBooksSaver.preferences.edit()
            // Removed whether or not the migration succeeded.
            editor.remove("downloaded_books")
            editor.apply()

            // The callback runs on the main thread, so it can touch the UI.
            launch(Dispatchers.Main) {
                onMigrated.invoke(success)
            }
        }
    }


    // migrating books and chapters
    internal fun migrateBooksAndChaptersAsync(): Deferred<Unit> = async {
        oldRepoData.oldRepo.allBooks.forEach { oldBook ->
            // migrating books
            val bookResult = oldMigrationsHelper.processOldBook(oldBook)
            val book: Book
            if (bookResult is MigrationResult.Success<*>) {
                book = bookResult.data as Book
                book.apply {
                    processSuccessResult(this)
                }

            } else if (bookResult is MigrationResult.Error) {
                migrationErrors.add(bookResult.throwable)
                // A failed or unrecognized book result skips the book's chapters and bookmark, and
                // the old book is kept for a retry.
                return@forEach
            } else {
                return@forEach
            }

            // migrating chapters; those already stored by an earlier run are not added again
            var complete = true
            // Suppose the old book has chapters a, b and c, and a was stored by an earlier run.
            // Then only b and c are processed here.
            val storedPaths = BooksManager.getBook(book.ean).chapters.map { it.path }
            oldBook.chapters.filter { it.file.path !in storedPaths }.forEach { oldChapter ->
                val chapterResult =
                    oldMigrationsHelper.processOldChapter(book.ean, oldChapter)
                if (chapterResult is MigrationResult.Success<*>) {
                    val chapter = chapterResult.data as Chapter
                    chapter.apply {
                        processSuccessResult(this)
                    }
                } else if (chapterResult is MigrationResult.Error) {
                    migrationErrors.add(chapterResult.throwable)
                    complete = false
                } else {
                    // This skips only the current chapter; complete stays true.
                    return@forEach
                }
            }

            // migrating bookmark
            val markResult = oldMigrationsHelper.processOldBookmark(book.ean, oldBook)
            if (markResult is MigrationResult.Success<*>) {
                val mark = markResult.data as BookMark
                mark.apply {
                    processSuccessResult(this)
                }
            } else if (markResult is MigrationResult.Error) {
                migrationErrors.add(markResult.throwable)
                complete = false
            }

            // delete old book data, once all of it has moved; otherwise the next run tries again
            if (complete) {
                val r = oldRepoData.oldRepo.deleteBook(oldBook)
                Log.d("migration", "old boook deleted from db: ${oldBook.name} $r")
            }
        }
    }

    // ulozi data zpatky do db
    private suspend fun <T> processSuccessResult(item: T) = withContext(coroutineContext) {
        BooksManager.updateOrCreate(item)
    }


    // migrating user settings
    internal suspend fun migrateUserData(): Boolean = withContext(coroutineContext) {
        // login hash
        if (oldPrefs.contains("loginHash")) {
            val hash = oldPrefs.getString("loginHash", null)
            UserManager.login(hash)
        }

        // last played book
        if (oldPrefs.contains("currentBook")) {
            val lastPlayedBook = oldPrefs.getLong("currentBook", -1)
            // -1 is both the default for a missing value and the marker for no book, so that value
            // is never copied.
            if (lastPlayedBook != -1L) {
                // If UserManager has no settings object, this value is dropped.
                UserManager.settings?.lastPlayedBook = lastPlayedBook
            }
        }

        // display mode
        if (oldPrefs.contains("displayMode")) {
            val displayMode = oldPrefs.getString("displayMode", null)
            val mode = DisplayMode.findByValue(displayMode)
            UserManager.settings?.displayMode = mode
        }


        // Saves user data after all the values are set. Any exception propagates to the
        // runCatching in migrate; otherwise the result is always true.
        UserManager.save()
        return@withContext true
    }

    // vypis error logu
    internal fun log() {
        // Prints the count and the stack trace of every error gathered so far.
        if (migrationErrors.isNotEmpty()) {
            Log.d("migration", "error count: ${migrationErrors.size}")
            migrationErrors.forEach { err ->
                err.printStackTrace()
            }
        } else {
            Log.d("migration", "no errors")
        }
    }
}
