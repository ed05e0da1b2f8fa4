/*
 * Checks the periodic progress write and the handling of a book's end. Each test subscribes
 * AudioConnection to a downloaded book that carries a bookmark and lets the clocked track play it.
 * After login, a short advance lets pending main-looper work run before each test.
 */
package cz.telvotor.progresguru.features.playing

import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import cz.telvotor.progresguru.user.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class, MediaSessionService::class, MediaSessionService.Controller::class])
class PlaybackProgressTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun login() {
        UserManager.login("access", "refresh", "ctenar@example.com")
        advance(100)
    }

    @After
    fun stop() = releasePlayer()

    @Test
    fun savesTheBookProgressOnTheMinute() {
        // The chapters last 3 s and 70 s, and the bookmark starts playback 55 s into the second.
        val book = downloadedBook(context, 7L, "Kniha", 3, 70)
        bookmark(book, 1, 55000)
        audioConnection.subscribe(savedBook(7L))
        advance(3000)
        // Three seconds in, the position is about 58 s, short of the minute, so no progress has
        // been saved yet.
        assertEquals(0L, savedBook(7L).book.progress)
        advanceUntil { savedBook(7L).book.progress != 0L }
        // the first chapter whole and a minute of the second
        val progress = savedBook(7L).book.progress
        // The progress is saved when the second chapter reaches about 60 s: 3000 + 60000 = 63000,
        // and the range allows for timing.
        assertTrue("$progress", progress in 3000L + 59000..3000L + 61500)
    }

    @Test
    fun theEndOfTheBookReturnsToTheFirstChapter() {
        val book = downloadedBook(context, 7L, "Kniha", 2, 2)
        bookmark(book, 1, 1000)
        audioConnection.subscribe(savedBook(7L))
        advanceUntil { state == STATE_PLAYING }
        // Playback starts 1 s into the 2-second last chapter, so it stops about a second later.
        advanceUntil { state == STATE_STOPPED }
        assertEquals(STATE_STOPPED, state)
        val mark = savedBook(7L).bookmark!!
        assertEquals(book.chapters[0].id, mark.chapterId)
        // At the end the bookmark goes back to the start of the first chapter.
        assertEquals(0L, mark.value)
    }
}
