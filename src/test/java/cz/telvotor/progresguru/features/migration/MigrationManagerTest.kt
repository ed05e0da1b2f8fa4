/*
 * Checks MigrationManager, which moves books from the old store into BooksManager and the old
 * preferences into UserManager. The old store keeps one folder per book, holding an ean.txt and
 * the chapter files, and one JSON row per book in InternalDb. Each test seeds an old book with
 * seedOldBook, runs migrate and checks the new store, the old rows left and migrationErrors. A
 * book moves only when its folder gives an EAN. Its old row is dropped only when everything moved,
 * so a later run can finish the rest.
 */
package cz.telvotor.progresguru.features.migration

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import com.squareup.moshi.Moshi
import cz.telvotor.objectsaver.ObjectSaver
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.features.migration.old.OldRepoData
import cz.telvotor.progresguru.features.migration.old.model.OldBook
import cz.telvotor.progresguru.features.migration.old.model.OldChapter
import cz.telvotor.progresguru.features.migration.old.repo.BookStorage
import cz.telvotor.progresguru.features.migration.old.repo.InternalDb
import cz.telvotor.progresguru.model.DisplayMode
import cz.telvotor.progresguru.user.UserManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MigrationManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun oldBooksAndPreferencesMoveToTheNewStore() {
        // 02.mp3 is current at 61 000 ms, so the bookmark must point at the second migrated
        // chapter with that value.
        val book = seedOldBook("Stín nad Vltavou", "8594000010017", listOf("01.mp3", "02.mp3"), current = "02.mp3", time = 61_000)
        // Old preferences for the user name, login hash, last played book and display mode, each
        // checked later through UserManager.
        context.getSharedPreferences("progresguru", Context.MODE_PRIVATE).edit()
            .putString("userName", "jana@example.cz")
            .putString("loginHash", "3f2a9c")
            .putLong("currentBook", 8594000010017)
            .putString("displayMode", "grid")
            .commit()
        // The earlier version's cache of the shop's data for its downloaded books.
        val oldSaver = ObjectSaver(context)
        // Its description must end up on the migrated book, and the key must then be removed.
        oldSaver.preferences.edit().putString("downloaded_books", """{"books":[{"name":"Stín nad Vltavou","description":"Detektivka"}]}""").commit()

        // true here means no step reported an error.
        assertTrue(migrate(MigrationManager(context)))

        val detail = runBlocking { BooksManager.getBook(8594000010017) }
        assertEquals("Stín nad Vltavou", detail.book.name)
        assertEquals("Detektivka", detail.book.description)
        assertFalse(oldSaver.preferences.contains("downloaded_books"))
        // Chapter paths still point into the old folder; the files are not moved.
        assertEquals(listOf(File(book, "01.mp3").path, File(book, "02.mp3").path), detail.chapters.map { it.path })
        assertEquals(61_000L, detail.bookmark?.value)
        assertEquals(detail.chapters[1].id, detail.bookmark?.chapterId)
        // The old row is deleted once the book moved whole.
        assertTrue(oldStore().allBooks.isEmpty())
        assertEquals("3f2a9c", UserManager.user?.hash)
        assertEquals(8594000010017, UserManager.settings?.lastPlayedBook)
        assertEquals(DisplayMode.GRID, UserManager.settings?.displayMode)
    }

    @Test
    fun bookWithoutEanFileKeepsItsOldRecord() {
        // A null EAN writes no ean.txt.
        val book = seedOldBook("Bez EAN", null, listOf("01.mp3"), current = "01.mp3", time = 0)
        val manager = MigrationManager(context)

        assertFalse(migrate(manager))

        // The missing ean.txt is reported as one FileException, and the book is left where it is.
        assertEquals(listOf(FileException::class), manager.migrationErrors.map { it::class })
        assertEquals(listOf(book.path), oldStore().allBooks.map { it.root.path })
        assertTrue(runBlocking { BooksManager.getBooks() }.isEmpty())
    }

    @Test
    fun missingChapterFileLeavesItsBookmarkWithoutChapter() {
        // 02.mp3 is listed and bookmarked but not written to disk.
        seedOldBook("Tři zlaté vlasy", "8594000010024", listOf("01.mp3", "02.mp3"), current = "02.mp3", time = 5_000, missing = "02.mp3")
        val manager = MigrationManager(context)

        assertFalse(migrate(manager))

        // One FileException for the missing chapter, then a BookMarkException because the
        // bookmark's chapter did not move.
        assertEquals(listOf(FileException::class, BookMarkException::class), manager.migrationErrors.map { it::class })
        val detail = runBlocking { BooksManager.getBook(8594000010024) }
        assertEquals(listOf("01.mp3"), detail.chapters.map { File(it.path!!).name })
        assertNull(detail.bookmark)
        // The old record stays, so that the next start moves the rest.
        val root = oldStore().allBooks.single().root
        // Writing the missing file lets the next run move the rest.
        File(root, "02.mp3").writeText("audio")

        assertTrue(migrate(MigrationManager(context)))

        val moved = runBlocking { BooksManager.getBook(8594000010024) }
        assertEquals(listOf("01.mp3", "02.mp3"), moved.chapters.map { File(it.path!!).name })
        // The bookmark now points at the second chapter, and the old row is gone.
        assertEquals(moved.chapters[1].id, moved.bookmark?.chapterId)
        assertTrue(oldStore().allBooks.isEmpty())
    }

    @Test
    fun failureOfAStepIsReported() {
        // A line break after the number, as an editor leaves it.
        seedOldBook("Kniha", "8594000010031\n", listOf("01.mp3"), current = "01.mp3", time = 0)
        val manager = MigrationManager(context)

        assertFalse(migrate(manager))
        // The number is parsed as read, line break included, so the step fails and that exception
        // is reported as it is.
        assertEquals(listOf(NumberFormatException::class), manager.migrationErrors.map { it::class })
    }

    /** Writes the book's folder (ean.txt when ean is given, the chapter files but missing) and its old record. */
    private fun seedOldBook(name: String, ean: String?, chapters: List<String>, current: String, time: Long, missing: String? = null): File {
        // Each book gets its own folder under filesDir/old, named after the book.
        val root = File(context.filesDir, "old/$name").apply { mkdirs() }
        ean?.let { File(root, "ean.txt").writeText(it) }
        chapters.filter { it != missing }.forEach { File(root, it).writeText("audio") }
        // Each chapter gets 30 000 ms; current and time become the old bookmark.
        val oldBook = OldBook(name, "Autor", root, chapters.map { OldChapter(it, File(root, it), 30_000) }, File(root, current), time)
        // FileAdapter lets Moshi write the File fields in the form BookStorage uses for its rows.
        val json = Moshi.Builder().add(BookStorage.FileAdapter()).build().adapter(OldBook::class.java).toJson(oldBook)
        // The row holds the folder path and the book JSON, which OldRepoData reads back.
        InternalDb(context).writableDatabase.insert(InternalDb.TABLE_BOOKS, null, ContentValues().apply {
            put(InternalDb.COLUMN_ROOT, root.path)
            put(InternalDb.COLUMN_JSON, json)
        })
        return root
    }

    /**
     * A new OldRepoData on each call, so the rows are read as they are now.
     */
    private fun oldStore() = OldRepoData(context).oldRepo

    /** Runs the migration and waits for its callback on the main thread. */
    private fun migrate(manager: MigrationManager): Boolean {
        var success: Boolean? = null
        manager.migrate { success = it }
        // Allows up to ten seconds of real time, idling the main looper in between so the callback
        // posted to it can run.
        val deadline = System.currentTimeMillis() + 10_000
        while (success == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // !! fails the test when no callback came before the deadline.
        return success!!
    }
}
