/*
 * Robolectric tests of BookActivity with ClockedAudioTrack and MediaSessionService shadows in
 * place, so playback time moves only through advance. Before each test, a book with id 42 and
 * three chapters is stored by downloadedBook and bookmarked in chapter index 1 at 10000, and the
 * activity is opened on it. After each test the stop timer is cancelled and the player released,
 * so neither carries into the next test. The assertions show the chapters last 3 s, 70 s and 5 s.
 * Tests press controls through click, which advances 500 after each press, and check view texts,
 * the session state and the bookmark saved in storage.
 */
package cz.telvotor.progresguru.ui.shelf.detail

import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.telvotor.objectsaver.ObjectSaver
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.features.playing.ClockedAudioTrack
import cz.telvotor.progresguru.features.playing.MediaSessionService
import cz.telvotor.progresguru.features.playing.advance
import cz.telvotor.progresguru.features.playing.advanceUntil
import cz.telvotor.progresguru.features.playing.audioConnection
import cz.telvotor.progresguru.features.playing.bookmark
import cz.telvotor.progresguru.features.playing.downloadedBook
import cz.telvotor.progresguru.features.playing.player
import cz.telvotor.progresguru.features.playing.releasePlayer
import cz.telvotor.progresguru.features.playing.savedBook
import cz.telvotor.progresguru.features.playing.state
import cz.telvotor.progresguru.ui.utils.TimerDialog
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.user.UserSettings
import cz.telvotor.progresguru.utils.StopTimer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class, MediaSessionService::class, MediaSessionService.Controller::class])
class BookActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var book: BookDetail
    private lateinit var activity: BookActivity

    @Before
    fun openDownloadedBook() {
        UserManager.login("access", "refresh", "ctenar@example.com")
        book = downloadedBook(context, 42L, "Kniha", 3, 70, 5)
        // Chapter index 1 at 10000 is what later shows as "kapitola 2", progress 10000 and
        // "00:10".
        bookmark(book, 1, 10000)
        val intent = Intent(context, BookActivity::class.java).putExtra("id", 42L)
        activity = Robolectric.buildActivity(BookActivity::class.java, intent).setup().get()
        // Gives the screen time to load the book and reach the bookmark before any test reads it.
        advance(100)
    }

    @After
    fun stop() {
        StopTimer.cancel()
        releasePlayer()
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * The 500 of clocked time after each press lets the session handle it before anything is
     * asserted.
     */
    private fun click(id: Int) = view<View>(id).performClick().also { advance(500) }

    /**
     * Read from storage on each use, so it is the latest saved bookmark; the !! fails the test
     * when none was saved.
     */
    private val mark get() = savedBook(42L).bookmark!!

    private fun chapterId(index: Int) = book.chapters[index].id

    @Test
    fun showsTheBookAtItsBookmark() {
        val spinner = view<Spinner>(R.id.bookSpinner)
        val seekBar = view<SeekBar>(R.id.seekBar)
        assertEquals("Kniha", text(R.id.title))
        assertNotNull(view<ImageView>(R.id.cover).drawable)
        // The background cover arrives after the main one, so the test waits for it.
        advanceUntil { view<ImageView>(R.id.cover_bg).drawable != null }
        assertNotNull(view<ImageView>(R.id.cover_bg).drawable)
        assertEquals(3, spinner.count)
        assertEquals("kapitola 2", (spinner.selectedView as TextView).text)
        // The seek bar spans the 70 s chapter in milliseconds, matching "01:10" as its length.
        assertEquals(70000, seekBar.max)
        assertEquals(10000, seekBar.progress)
        assertEquals("00:10", text(R.id.playedTime))
        assertEquals("01:10", text(R.id.maxTime))
        // the options menu that the framework asks for holds the sleep timer
        assertNotNull(RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }.findItem(R.id.action_sleep))
    }

    @Test
    fun playsAndPausesThroughTheSession() {
        click(R.id.play)
        advance(2500)
        assertEquals(STATE_PLAYING, state)
        val position = audioConnection.position.value!!
        // Play starts at 10000 and runs for about 2500 plus the click's 500; the range leaves room
        // for the start delay.
        assertTrue("$position", position in 10001..13500)
        assertEquals(position.toInt(), view<SeekBar>(R.id.seekBar).progress)
        // what the shelf marks the playing book by
        assertEquals(42L, UserManager.settings?.lastPlayedBook)
        assertTrue(audioConnection.book.value!!.isPlaying)

        // Two clicks on the cover pause playback, and the saved bookmark must lie within 1500
        // after the position read while playing.
        view<View>(R.id.cover).performClick()
        view<View>(R.id.cover).performClick()
        advance(500)
        assertEquals(STATE_PAUSED, state)
        assertEquals(chapterId(1), mark.chapterId)
        assertTrue("${mark.value}", mark.value in position..position + 1500)
    }

    @Test
    fun movesThroughChaptersAndTime() {
        val spinner = view<Spinner>(R.id.bookSpinner)
        click(R.id.play)
        // Next moves to index 2, the 5 s chapter, and the bookmark follows it there.
        click(R.id.next)
        assertEquals(2, spinner.selectedItemPosition)
        assertEquals("00:05", text(R.id.maxTime))
        assertEquals(chapterId(2), mark.chapterId)
        click(R.id.previous)
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals(chapterId(1), mark.chapterId)
        // From near the start of chapter index 1, the asserted ranges show fast forward landing
        // about 20 s on and rewind coming back near the chapter start.
        click(R.id.fastForward)
        assertTrue("${mark.value}", mark.value in 20000..21500)
        click(R.id.rewind)
        assertTrue("${mark.value}", mark.value in 0..2000)

        val seekBar = view<SeekBar>(R.id.seekBar)
        // The listener is called around the progress change as a drag would call it, so the screen
        // takes 30000 as a user seek.
        shadowOf(seekBar).onSeekBarChangeListener.onStartTrackingTouch(seekBar)
        seekBar.progress = 30000
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        advance(500)
        assertTrue("${mark.value}", mark.value in 30000..31000)
        advance(1000)
        // 30 or 31 seconds, depending on where the clock sits within the second.
        assertTrue(text(R.id.playedTime), text(R.id.playedTime) in setOf("00:30", "00:31"))

        // The touch comes first so the selection counts as the user's, as the chapter switch
        // asserted below shows.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        spinner.setSelection(0)
        advance(500)
        assertEquals(chapterId(0), audioConnection.chapter.value?.id)
        assertEquals(chapterId(0), mark.chapterId)
        assertEquals("00:03", text(R.id.maxTime))
    }

    @Test
    fun setsSpeedSleepTimerAndPosition() {
        click(R.id.play)
        click(R.id.speed)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item index 7 is the one the assertions show as 1.5x.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(7))
        assertEquals("1.5x", text(R.id.speedText))
        assertEquals(1.5f, player.exoPlayer.playbackParameters.speed)
        // The speed is persisted: ObjectSaver reads the stored UserSettings back with 1.5.
        assertEquals(1.5f, ObjectSaver(context).find<UserSettings>()?.playSpeed)

        // 1 hour 30 minutes is shown as "1:30".
        setTimer(1, 30)
        advance(1000)
        assertEquals("1:30", text(R.id.timerText))

        click(R.id.playedTime)
        val jump = (activity.supportFragmentManager.findFragmentByTag(JumpToPositionDialogFragment.TAG)
                as DialogFragment).dialog as AlertDialog
        val (minutes, seconds) = numberPickers(jump.window!!.decorView)
        minutes.value = 0
        seconds.value = 40
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        advance(500)
        assertTrue("${player.position}", player.position in 40000..41500)

        // the dialog opens at the time left, a partly run minute whole; nothing left pauses at once
        assertEquals(1 to 30, setTimer(1, 0))
        // After setting 1:00 the dialog reopens at 1 hour 0 minutes; setting 0 and 0 then pauses
        // the playback.
        assertEquals(1 to 0, setTimer(0, 0))
        advanceUntil { state == STATE_PAUSED }
        assertEquals(STATE_PAUSED, state)
        // Once the timer has run out it shows no text.
        assertEquals("", StopTimer.formattedText)
    }

    /** Sets the sleep timer in its dialog; gives the hours and minutes that it opened with. */
    private fun setTimer(hours: Int, minutes: Int): Pair<Int, Int> {
        click(R.id.timer)
        val dialog = ShadowDialog.getLatestDialog() as TimerDialog
        val hoursPicker = dialog.findViewById<NumberPicker>(R.id.hours)
        val minutesPicker = dialog.findViewById<NumberPicker>(R.id.minutes)
        // Read before the new values are set, so the pair is what the dialog opened with.
        val shown = hoursPicker.value to minutesPicker.value
        hoursPicker.value = hours
        minutesPicker.value = minutes
        dialog.findViewById<View>(R.id.ok).performClick()
        return shown
    }

    /**
     * Walks the view tree depth first and collects pickers in layout order; in the jump dialog the
     * first is minutes and the second seconds.
     */
    private fun numberPickers(view: View): List<NumberPicker> = when (view) {
        is NumberPicker -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { numberPickers(view.getChildAt(it)) }
        else -> listOf()
    }
}
