/*
 * Checks BookDetail with three chapters of one book. activeChapter must be the bookmarked chapter,
 * else the first by order. calculateBookProgress must set book.progress to the durations of the
 * chapters before the active one plus the given position.
 */
package cz.telvotor.progresguru.database.relations

import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.entities.Chapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BookDetailTest {
    // given out of order, as the database may give them
    private fun chapters() = listOf(
        Chapter("tři", null, 3, 1L, 100L).apply { id = 13 },
        Chapter("jedna", null, 1, 1L, 300L).apply { id = 11 },
        Chapter("dva", null, 2, 1L, null).apply { id = 12 },
    )

    /**
     * A null chapterId gives no bookmark at all.
     */
    private fun detail(chapterId: Int?, chapters: List<Chapter> = chapters()) = BookDetail(
        Book(1L, "Kniha", null, null, null, null, null, null),
        chapterId?.let { BookMark(0L, it, 1L) },
        chapters
    )

    @Test
    fun activeChapterIsTheBookmarkedOneElseTheFirst() {
        assertEquals(12, detail(12).activeChapter?.id)
        assertEquals(11, detail(null).activeChapter?.id)
        // An id matching no chapter, 99, falls back to the first by order, id 11; with no chapters
        // there is none.
        assertEquals(11, detail(99).activeChapter?.id)
        assertNull(detail(12, listOf()).activeChapter)
    }

    @Test
    fun progressAddsTheChaptersBeforeTheActiveOne() {
        // a chapter without a duration counts as 0
        assertEquals(350L, detail(13).apply { calculateBookProgress(50L) }.book.progress)
        // With no bookmark the first chapter is active, so only the position, 50, counts.
        assertEquals(50L, detail(null).apply { calculateBookProgress(50L) }.book.progress)
        // With no chapters the progress becomes 0, not the earlier 9.
        assertEquals(0L, detail(13, listOf()).apply { book.progress = 9L; calculateBookProgress(50L) }.book.progress)
    }
}
