/*
 * Shows one book's player screen. The book is loaded from the "id" intent extra on the IO
 * dispatcher before any views are filled. The toolbar, cover, blurred background and chapter
 * spinner are filled from that book, and the buttons, seek bar and cover taps are wired to the
 * AudioConnection view model. Three LiveData observers (playback state, position and chapter) feed
 * playback back into the UI. Position updates and seeking only take effect when bookIsPlayingBook
 * says this screen's book is the one the connection holds. canUpdateSeekBar keeps the seek bar
 * thumb from being moved by position updates while the user is dragging it.
 */
package cz.telvotor.progresguru.ui.shelf.detail

import android.media.audiofx.Equalizer
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.getbase.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.features.playing.AudioConnection
import cz.telvotor.progresguru.features.playing.Car
import cz.telvotor.progresguru.ui.utils.CoverReplacement
import cz.telvotor.progresguru.ui.utils.PlayPauseDrawable
import cz.telvotor.progresguru.ui.utils.ThemeUtil
import cz.telvotor.progresguru.ui.utils.TimerDialog
import cz.telvotor.progresguru.ui.utils.clicks
import cz.telvotor.progresguru.ui.utils.itemSelections
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.utils.StopTimer
import cz.telvotor.progresguru.viewModels.ViewModelFactory
import cz.telvotor.uiutils.color

import java.io.File
import java.util.Timer
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import jp.wasabeef.picasso.transformations.BlurTransformation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class BookActivity : BaseActivity(R.layout.activity_book, ActivityConfig.TRANSPARENT_LIGHT) {

    private val playPauseDrawable = PlayPauseDrawable()
    /**
     * The first play/pause state after creation is drawn without animation, because showPlaying
     * passes the negated flag and then clears it; later states animate.
     */
    private var firstPlayStateChange = true
    var book: BookDetail? = null
    private lateinit var cover: ImageView
    private lateinit var coverBg: ImageView
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarText: TextView
    private lateinit var toolbarBack: View
    private lateinit var play: FloatingActionButton
    private lateinit var rewind: View
    private lateinit var fastForward: View
    private lateinit var next: View
    private lateinit var previous: View
    private var leftSleepTime: Int = 0
    private lateinit var playedTime: TextView
    private lateinit var maxTime: TextView
    private lateinit var speedText: TextView
    private lateinit var speed: ViewGroup
    private lateinit var timerCountdownView: TextView
    private lateinit var timer: ViewGroup
    private lateinit var timerText: TextView
    private var timerTask: Timer? = null
    private lateinit var playContainer: ViewGroup
    private lateinit var bookSpinner: AppCompatSpinner
    private lateinit var nestedScrollView: NestedScrollView
    var selectedChapter: Chapter? = null
    lateinit var audioConnection: AudioConnection

    private lateinit var sleepTimerItem: MenuItem

    private lateinit var seekBar: SeekBar
    /**
     * False while the user drags the seek bar, so the position observer does not move the thumb
     * under their finger and onProgressChanged only reacts to the drag.
     */
    private var canUpdateSeekBar = true

    @Inject
    lateinit var equalizer: Equalizer


    /**
     * Compares books by ean. If this screen has no book and the connection holds none either, both
     * sides are null and this yields true.
     */
    private val bookIsPlayingBook: Boolean
        get() {
            val currentPlaying = book?.book?.ean
            val contained = audioConnection.book.value?.book?.ean
            return currentPlaying == contained
        }

    lateinit var spinnerAdapter: MultiLineSpinnerAdapter<Chapter>

    /**
     * A null chapter or duration gives a max of 0. maxTime is formatted against its own value, so
     * hours appear only for chapters of one hour or more.
     */
    private fun setMaxTime(chapter: Chapter?) {
        val intDuration = chapter?.duration?.toInt() ?: 0

        seekBar.max = intDuration
        maxTime.text = formatTime(intDuration, seekBar.max)
    }

    private var currentChapter: Chapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        play = findViewById(R.id.play)
        rewind = findViewById(R.id.rewind)
        fastForward = findViewById(R.id.fastForward)
        next = findViewById(R.id.next)
        previous = findViewById(R.id.previous)
        playedTime = findViewById(R.id.playedTime)
        maxTime = findViewById(R.id.maxTime)
        speed = findViewById(R.id.speed)
        timer = findViewById(R.id.timer)
        speedText = findViewById(R.id.speedText)
        timerText = findViewById(R.id.timerText)
        timerCountdownView = findViewById(R.id.timerCountdownView)
        bookSpinner = findViewById(R.id.bookSpinner)
        seekBar = findViewById(R.id.seekBar)
        cover = findViewById(R.id.cover)
        coverBg = findViewById(R.id.cover_bg)
        playContainer = findViewById(R.id.play_container)
        toolbar = findViewById(R.id.toolbar)
        toolbarText = findViewById(R.id.title)
        toolbarBack = findViewById(R.id.back)
        nestedScrollView = findViewById(R.id.nestedScrollView)

        // Blocks the main thread until the book is loaded. Without an "id" extra, -1 is returned,
        // book stays null and the book?.let block below is skipped.
        runBlocking(Dispatchers.IO) {
            val extra = intent.getLongExtra("id", -1)

            if (extra != -1L) {
                book = BooksManager.getBook(extra)
            }
        }

        // Toggles playback if the connection already holds this book; otherwise subscribes the
        // connection to this book with no chapter given.
        play.setOnClickListener {
            if (bookIsPlayingBook) {
                audioConnection.playPause()
            } else {
                audioConnection.subscribe(book)
            }
        }

        rewind.setOnClickListener { audioConnection.rewind() }

        speed.setOnClickListener { showSpeedPopupMenu() }

        timer.setOnClickListener { showTimerDialog() }

        fastForward.setOnClickListener { audioConnection.forward() }
        next.setOnClickListener { audioConnection.next() }
        previous.setOnClickListener { audioConnection.previous() }

        playedTime.setOnClickListener { launchJumpToPositionDialog() }


        audioConnection = ViewModelProvider(this, ViewModelFactory.get())[AudioConnection::class.java]

        // lastClick is captured by the filter lambda and the timeout is the platform double-tap
        // window. For example, with a 300 ms window, taps at 1000 and 1200 pass (200 < 300).
        // doOnNext then resets lastClick to 0, so a third tap at 1400 compares against 0 and does
        // not toggle again.
        var lastClick = 0L
        val classicDoubleClickTime = ViewConfiguration.getDoubleTapTimeout()

        // Double tap on the cover toggles playback
        cover.clicks()
            .filter {
                val click = System.currentTimeMillis()

                val isDoubleClick = click - lastClick < classicDoubleClickTime
                lastClick = click

                return@filter isDoubleClick
            }
            .doOnNext { lastClick = 0L }
            .subscribe { audioConnection.playPause() }

        toolbarBack.setOnClickListener {
            onBackPressed()
        }

        speedText.text = "${UserManager.settings?.playSpeed}x"

        play.setIconDrawable(playPauseDrawable)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Runs for drags, and for programmatic changes only while no drag is active. Each
                // accepted change also refreshes the sleep-timer text from StopTimer.
                if (fromUser || canUpdateSeekBar) {
                    playedTime.text = formatTime(progress, this@BookActivity.seekBar.max)
                    timerText.text = StopTimer.formattedText
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                canUpdateSeekBar = false
            }

            // Seeks only when this book is playing. Otherwise the thumb stays where it was dropped
            // and playback is untouched.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                canUpdateSeekBar = true

                if (bookIsPlayingBook) {
                    audioConnection.seekTo(seekBar.progress.toLong())
                }
            }

        })

        // Each row shows the chapter's name, drawn in the theme's textColorPrimary.
        spinnerAdapter = MultiLineSpinnerAdapter(
            bookSpinner,
            this,
            color(
                this,
                ThemeUtil.getResourceId(
                    this,
                    android.R.attr.textColorPrimary
                )
            ),
            { chapter, i ->
                chapter.name.toString()
            })
        bookSpinner.adapter = spinnerAdapter

        // Only selections made by the user switch the playing chapter
        bookSpinner.itemSelections { i ->
            selectedChapter = spinnerAdapter.data.getOrNull(i)
            audioConnection.subscribe(book, selectedChapter)
        }

        // The bookmarked chapter wins over the active chapter when choosing the initial spinner
        // row.
        val selectedChapterId = book?.bookmark?.chapterId ?: book?.activeChapter?.id

        bookSpinner.setSelection(
            book?.chapters?.indexOfFirst {
                it.id == selectedChapterId
            } ?: 0
        )

        firstPlayStateChange = true

        book?.let { book ->
            toolbarText.text = book.book.name
            spinnerAdapter.data = book.chapters

            book.book.image?.let {
                Glide.with(this)
                    .load(it)
                    .placeholder(CoverReplacement(book.book.name, this))
                    .into(cover)
            }

            // Max is set before the bookmark progress because SeekBar clamps progress to max. With
            // the default max of 100, a bookmark of 250000 ms would otherwise be cut to 100.
            book.activeChapter?.let(this::setMaxTime)

            book.bookmark?.let {
                val progress = it.value.toInt()
                seekBar.progress = progress
                playedTime.text = formatTime(progress, seekBar.max)
            }

            // The blurred background is only drawn on API 26 and later, using blur radius 72 and
            // sampling 1 on the cover file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Picasso.with(this)
                    .load(book.book.image?.let(::File))
                    .transform(BlurTransformation(this, 72, 1))
                    .into(coverBg)
            }

        }

        audioConnection.playbackState.observe(this) {
            // Shows the pause icon only when the connection is playing and its book is this one;
            // any other state shows play.
            showPlaying(it?.state == PlaybackStateCompat.STATE_PLAYING && bookIsPlayingBook)
        }
        audioConnection.position.observe(this) {
            // A null position ends this observer call without touching the seek bar.
            val position = it?.toInt() ?: return@observe

            if (canUpdateSeekBar && bookIsPlayingBook) {
                // Positions past the current max are dropped rather than clamped, for example a
                // late update that exceeds the newly set chapter's duration.
                if (position <= seekBar.max) {
                    seekBar.progress = position
                }
            }
        }
        audioConnection.chapter.observe(this) { chapter ->
            chapter?.let {
                // Chapters from the connection are applied only if they belong to this book. If
                // the adapter does not contain the chapter, row 0 is selected.
                if (book?.chapters?.contains(it) == true) {
                    setMaxTime(it)
                    spinnerAdapter.data.indexOf(chapter).let { index ->
                        bookSpinner.setSelection(if (index != -1) index else 0)
                    }
                }
            }
        }
    }

    private fun showSpeedPopupMenu() {
        val popup = PopupMenu(this, speed)

        popup.menu.run {
            // Each item's id is its index in this array, so the click handler maps straight back.
            // For example, item id 3 gives 1.1f.
            val numbers = arrayOf(0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.8f, 2.0f)

            for ((i, it) in numbers.withIndex()) {
                add(0, i, i, "${it}\u00d7")
            }

            popup.setOnMenuItemClickListener { item ->
                val speed = numbers[item.itemId]
                speedText.text = "${speed}x"
                audioConnection.setSpeed(speed)

                // The chosen speed is stored in the user settings and saved, so the text set in
                // onCreate shows it next time.
                UserManager.settings?.playSpeed = speed
                UserManager.save()

                // Returning false reports the click as not consumed; the menu still closes on item
                // click.
                false
            }
        }

        popup.show()
    }

    private fun showTimerDialog() {
        // While Car reports a connection, the timer dialog is refused with a toast instead.
        if (Car.isConnected) {
            Toast.makeText(this, "Během jízdy nemůžete používat časovač", Toast.LENGTH_LONG).show()
        } else {
            TimerDialog(this, audioConnection).show()
        }
    }

    private fun showPlaying(playing: Boolean) {
        if (playing) {
            playPauseDrawable.transformToPause(!firstPlayStateChange)
        } else {
            playPauseDrawable.transformToPlay(!firstPlayStateChange)
        }

        firstPlayStateChange = false
    }

    private fun launchJumpToPositionDialog() {
        JumpToPositionDialogFragment().show(supportFragmentManager, JumpToPositionDialogFragment.TAG)
    }

    /**
     * Stores the remaining sleep time, and invalidateOptionsMenu has the menu rebuilt through
     * onCreateOptionsMenu.
     */
    fun showLeftSleepTime(sleepTime: Int) {
        leftSleepTime = sleepTime

        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(
        menu: Menu
    ): Boolean {
        menuInflater.inflate(R.menu.book_play, menu)

        // Reassigned every time the menu is rebuilt, so it always refers to the current menu's
        // sleep item.
        sleepTimerItem = menu.findItem(R.id.action_sleep)
        return true
    }

    /**
     * Hours are shown only when the duration reaches an hour. For example, 3725000 ms against a
     * two-hour duration gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5, so
     * "1:02:05". 125000 ms against a 30-minute duration gives "02:05".
     */
    private fun formatTime(milliseconds: Int, duration: Int): String {
        val hours = TimeUnit.MILLISECONDS.toHours(milliseconds.toLong()).toString()
        val minutes =
            String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds.toLong()) % 60)
        val seconds =
            String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(milliseconds.toLong()) % 60)

        return if (TimeUnit.MILLISECONDS.toHours(duration.toLong()) == 0L)
            "$minutes:$seconds"
        else
            "$hours:$minutes:$seconds"
    }

    /**
     * Applies the system window insets as padding on the scroll view, so its content is inset from
     * the system bars. Null insets change nothing.
     */
    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        insets?.let {

            nestedScrollView.setPadding(it.systemWindowInsetLeft, it.systemWindowInsetTop, it.systemWindowInsetRight, it.systemWindowInsetBottom)
        }
    }
}
