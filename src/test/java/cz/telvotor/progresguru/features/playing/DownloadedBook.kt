/*
 * Test helpers for the playing tests. They store downloaded books and bookmarks through
 * BooksManager and wrap each database call in runBlocking. They read the player, its state and the
 * bound AudioService from the AudioConnection view model. They move time by sleeping in real time
 * while idling the main looper by the same amount.
 */
package cz.telvotor.progresguru.features.playing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.features.downloading.DownloadService
import cz.telvotor.progresguru.utils.helpers.FileHelper
import cz.telvotor.progresguru.viewModels.ViewModelFactory
import java.io.DataOutputStream
import java.io.FileOutputStream
import java.time.Duration
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Stores a book as DownloadService leaves it once downloaded: its row with the cover file, then one
 * chapter row per audio file unpacked into the book's folder ("kapitola-1.wav", ...). Each file is
 * a WAV tone of the given seconds.
 */
fun downloadedBook(context: Context, ean: Long, name: String, vararg seconds: Int): BookDetail = runBlocking {
    // The third argument, "kniha-<ean>", is the book's slug, which names the folder shared by its
    // cover and chapter files.
    val book = Book(ean, name, "kniha-$ean", "Autor $ean", null, null, null, 1)
    BooksManager.updateOrCreate(book)
    val cover = FileHelper(context).createChapterFile("${book.slug}-cover.jpg", book.slug)
    FileOutputStream(cover).use {
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
    // The cover path is set on the row after the file is written and stored with a second write.
    book.image = cover.path
    BooksManager.update(book)
    seconds.forEachIndexed { index, length ->
        val file = FileHelper(context).getBookFile(title = "kapitola-${index + 1}.wav", book = book)
        writeTone(file.path, length)
        // For index 0 the file is "kapitola-1.wav", giving the name "kapitola 1", from which
        // chapterOrder derives the chapter's place.
        val chapterName = file.nameWithoutExtension.replace('-', ' ')
        // The duration is what MediaMetadataRetriever reads from the file on a device.
        BooksManager.updateOrCreate(
            Chapter(chapterName, file.path, DownloadService.chapterOrder(chapterName), ean, length * 1000L)
        )
    }
    BooksManager.getBook(ean)
}

/** Saves the bookmark as the player does: a chapter (by its place in the book) and a position. */
fun bookmark(book: BookDetail, chapter: Int, milliseconds: Long) = runBlocking {
    // chapter is a position in book.chapters, so 1 means the second chapter.
    BooksManager.updateOrCreate(BookMark(milliseconds, book.chapters[chapter].id, book.book.ean))
}

fun savedBook(ean: Long) = runBlocking { BooksManager.getBook(ean) }

val audioConnection get() = ViewModelFactory.get().getViewModel("AudioConnection") as AudioConnection

/**
 * Fails with a null error if no player has been created yet.
 */
val player get() = audioConnection.player.value!!

val state get() = audioConnection.playbackState.value?.state

/** The AudioService that the app's media browser is bound to. */
val audioService
    get() = (Player::class.java.getDeclaredField("manager").apply { isAccessible = true }
        .get(player) as PlayingNotificationManager).context as AudioService

/**
 * Lets [milliseconds] pass: the clock that the app reads moves on with the real one, so ExoPlayer
 * (which also measures the real time) plays as on a device.
 */
fun advance(milliseconds: Long) {
    // Runs in 20 ms steps, each a real sleep plus the same span on the main looper: 500 ms is 25
    // steps, and any remainder under 20 ms is dropped.
    repeat((milliseconds / 20).toInt()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    // A final idle runs whatever became due during the last step.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets the clock run until [done], for work that other threads hand to the main thread. */
fun advanceUntil(done: () -> Boolean) {
    // At most 50 checks with 100 ms between them, about 5 s in all; it returns without failing if
    // done stays false, leaving the assertion to the caller.
    repeat(50) { if (!done()) advance(100) }
}

/** Ends the player of the test, so that its thread does not go on into the next test. */
fun releasePlayer() {
    audioConnection.player.value?.exoPlayer?.release()
}

/** 8 kHz mono 16-bit PCM, a 440 Hz tone. */
private fun writeTone(path: String, seconds: Int) {
    val rate = 8000
    val samples = rate * seconds
    DataOutputStream(FileOutputStream(path).buffered()).use { out ->
        fun int(v: Int) = out.writeInt(Integer.reverseBytes(v))
        fun short(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
        // The RIFF size counts 36 header bytes plus the data; for 2 s that is 36 + 16000 × 2 =
        // 32036.
        out.writeBytes("RIFF"); int(36 + samples * 2); out.writeBytes("WAVEfmt ")
        // The fmt chunk is 16 bytes: PCM, one channel, the rate, a byte rate of rate × 2, a block
        // align of 2 and 16 bits per sample.
        int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        out.writeBytes("data"); int(samples * 2)
        // An amplitude of 8000 keeps every sample well inside the 16-bit range.
        for (i in 0 until samples) short((sin(2 * Math.PI * 440 * i / rate) * 8000).toInt())
    }
}
