/*
 * Combines a book row with its bookmark and chapters, which Room loads by matching the book's ean
 * to bookId, and adds UI-only flags that are not stored. The current chapter comes from the
 * bookmark and falls back to the first chapter. Book progress is the total length of the chapters
 * before the current one plus an offset inside it. The chapters can also be turned into playable
 * media items.
 */
package cz.telvotor.progresguru.database.relations

import android.graphics.BitmapFactory
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import androidx.core.net.toUri
import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Relation
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.features.downloading.DownloadState

data class BookDetail(
    @Embedded internal val book: Book,
    @Relation(parentColumn = "ean", entityColumn = "bookId") var bookmark: BookMark?,
    @Relation(parentColumn = "ean", entityColumn = "bookId") var chapters: List<Chapter>
) {

    init {
        // Sorting at construction means the fallback in activeChapter returns the chapter with the
        // lowest order.
        this.chapters = this.chapters.sortedBy {chapter -> chapter.order }
    }

    @Ignore var isPlaying = false
    @Ignore var isSelected = false
    @Ignore var downloadState: DownloadState = DownloadState.NotDownloaded

    val isDownloaded get() = downloadState == DownloadState.Downloaded
    val hasChapters get() = chapters.isNotEmpty()

    /**
     * Worked out again on every read: the chapter whose id matches the bookmark's chapterId, or
     * else the first chapter. It is null only when there are no chapters.
     */
    @Ignore var activeChapter: Chapter? = null
        get() {
            val bookmark = bookmark
            return chapters.firstOrNull {
                it.id == bookmark?.chapterId
            } ?: chapters.firstOrNull()
        }

    /**
     * Chapters without a duration count as zero, so durations 120, null and 60 give 180.
     */
    val duration get() = chapters.fold(0L) { acc, chapter -> acc + (chapter.duration ?: 0) }

    /**
     * Example: durations 100, 200 and 300, with the third chapter active and add 50, set progress
     * to 100 + 200 + 50 = 350.
     */
    fun calculateBookProgress(add: Long){
        if (activeChapter != null) {
            var sum = 0L
            chapters.sortedBy { it.order }.forEach {
                if (it == activeChapter) {
                    book.progress = sum + add
                    return@forEach
                } else {
                    sum += it.duration ?: 0L
                }
            }
        } else {
            // This is reached only when the book has no chapters.
            book.progress = 0L
        }
    }

    /**
     * Each chapter becomes a playable item whose media id is the chapter id. The book cover file
     * is decoded again for every chapter, and a null path gives a null URI.
     */
    fun chaptersToMediaItems(): List<MediaBrowserCompat.MediaItem>{
        val items = mutableListOf<MediaBrowserCompat.MediaItem>()
        chapters.sortedBy { it.order }.forEach { chapter ->
            val mediaDescription = MediaDescriptionCompat.Builder()
                .setTitle(chapter.name)
                .setSubtitle(book.name.toString())
                .setMediaId(chapter.id.toString())
                .setMediaUri(chapter.path?.toUri())
                .setIconBitmap(BitmapFactory.decodeFile(book.image))
                .build()
            items += MediaBrowserCompat.MediaItem(
                mediaDescription,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            )
        }
        return items
    }

    /**
     * Two details are equal when their books share an ean, whatever their chapters, bookmark or
     * flags hold. DownloadQueue's contains and indexOf depend on this.
     */
    override fun equals(other: Any?): Boolean = (other as? BookDetail)?.book?.ean == book.ean
}
