/*
 * Wraps an ExoPlayer for audiobook playback, with one book loaded at a time. initPlayer turns the
 * book's chapters into a concatenated media source and a media session queue, then seeks to the
 * saved bookmark or creates one. Playback commands (play, pause, stop, seeks, skips) drive the
 * player and save the bookmark. ExoPlayer callbacks publish the playback state to the media
 * session and the AudioConnection view model and refresh the metadata. While playing, a
 * main-looper runnable posts the position every second and stores book progress every minute.
 * initPlayer must run before any state callback, because updateMetaData reads the lateinit
 * bookSource.
 */
package cz.telvotor.progresguru.features.playing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.ERROR_CODE_CONTENT_ALREADY_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.ERROR_CODE_END_OF_QUEUE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.util.Log
import android.widget.Toast
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.viewModels.ViewModelFactory
import cz.telvotor.uiutils.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Registers itself as the ExoPlayer listener in init to react to playback states, chapter changes
 * and errors, and maps audio focus gains to play() and losses to pause().
 */
class Player internal constructor(
    private val context: Context,
    private val mediaSession: MediaSessionCompat,
    private val manager: PlayingNotificationManager
) : com.google.android.exoplayer2.Player.Listener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Compared by equality in initPlayer, so loading an equal book again does nothing. Its
     * bookmark, activeChapter and flags are changed in place.
     */
    var book: BookDetail? = null
    /**
     * Gets one child source for each playable entry of media, and its size is the track count in
     * the metadata.
     */
    private lateinit var bookSource: ConcatenatingMediaSource
    /**
     * Caches the decoded cover, and lastAlbumArt holds the image path it came from, so a file is
     * decoded again only when the book's image path changes.
     */
    var albumArt: Bitmap? = null
    var lastAlbumArt: String? = null
    private var audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val dataSourceFactory =
        DefaultDataSourceFactory(
            context, Util.getUserAgent(context, context.getString(R.string.app_name))
        )
    private val source = ProgressiveMediaSource.Factory(dataSourceFactory)
    internal var exoPlayer = ExoPlayer.Builder(context).build()
    val handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds of ticks counted since the last progress save, 1000 added per tick.
     */
    var progressCache = 0L
    /**
     * Set on STATE_ENDED and cleared on READY or a position jump. While it is set, updateBookMark
     * ignores its arguments and rewinds the bookmark to the first chapter at 0.
     */
    var playerEnded = false
    private val updateBookProgress = object : Runnable {
        override fun run() {
            audioConnection.position.postValue(position)
            progressCache += period
            // Persist the book progress once per minute
            if (progressCache >= 60000) {
                progressCache = 0
                // The position is read before switching to the IO dispatcher, because ExoPlayer is
                // accessed from its application thread, and runBlocking holds the main thread
                // until the save finishes.
                val currentPosition = position
                runBlocking(Dispatchers.IO) {
                    book?.calculateBookProgress(currentPosition)
                    BooksManager.update(book?.book)
                    audioConnection.book.postValue(book)
                }
            }
            // Reposts itself indefinitely. The chain ends only when `isUpdatingBookProgress` is
            // set to false, which removes the pending callback.
            handler.postDelayed(this, period)
        }
    }

    val period = 1000L
    /**
     * The initializer does not run the setter, so no tick is posted until the first assignment,
     * such as on READY.
     */
    private var isUpdatingBookProgress = true
        set(value) {
            field = value
            // The pending tick goes first, so that setting true again still leaves one chain.
            handler.removeCallbacks(updateBookProgress)
            if (value) handler.postDelayed(updateBookProgress, period)
        }

    /**
     * Browser items for the loaded book in chapter order. updateMetaData takes the title from the
     * entry at the player's current item index.
     */
    val media = ArrayList<MediaBrowserCompat.MediaItem>()

    /**
     * Position within the current chapter in ms, so seeks and bookmark values are relative to that
     * chapter.
     */
    val position get() = exoPlayer.contentPosition
    val duration get() = exoPlayer.duration

    /**
     * The shared view model, looked up by class name, which receives the player, book, chapter,
     * position and playback state from this class.
     */
    val audioConnection =
        ViewModelFactory.get()
            .getViewModel(AudioConnection::class.simpleName ?: "playingViewModel") as AudioConnection

    /**
     * Installed on audioConnection by initPlayer and cleared in onDestroy. A null state stops the
     * ticker but still saves the bookmark, because null?.state is not STATE_STOPPED.
     */
    private val playStateListener = OnPlayBackChangedListener {
        Log.d("devlog-state", "${it?.toString() ?: "null state"}")
        isUpdatingBookProgress = it != null && it.state == PlaybackStateCompat.STATE_PLAYING
        runBlocking {
            if (it?.state != PlaybackStateCompat.STATE_STOPPED)
                updateBookMark(book, exoPlayer.currentMediaItemIndex, position)
        }
    }

    init {
        // The second argument true lets ExoPlayer manage audio focus itself.
        exoPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_SPEECH)
                .build(), true
        )
        exoPlayer.addListener(this)
        exoPlayer.playWhenReady = true
        manager.setPlayer(exoPlayer)

        // Without saved settings the speed is 1.
        setSpeed(UserManager.settings?.playSpeed ?: 1f)
        audioConnection.player.postValue(this)

    }


    /**
     * A null book only publishes an error state. For a new book, each queue item's id is its
     * position, which matches the index that updateState sets as the active queue item.
     */
    fun initPlayer(book: BookDetail?) {
        if (book == null) {
            updateStateError(msg = "Nepovedlo se naj\u00edt \u017e\u00e1dnou knihu kter\u00fd by \u0161la p\u0159ehr\u00e1t")
            return
        }
        if (book != this.book) {
            val mediaItems = ArrayList(book.chaptersToMediaItems())
            mediaSession.setQueueTitle(book.book?.name)
            val items = mediaItems.mapIndexed { index, item ->
                MediaSessionCompat.QueueItem(item.description, index.toLong())
            }
            mediaSession.setQueue(items)
            initPlayer(book, mediaItems)
        }
    }

    /**
     * The previous book's bookmark is saved first, from the old player index and position, before
     * this.book and the media are replaced. Swapping these steps would write the old position into
     * the new book.
     */
    fun initPlayer(book: BookDetail?, list: List<MediaBrowserCompat.MediaItem>) {
        Log.d("devlog", "media player init")
        runBlocking {
            updateBookMark(this@Player.book, exoPlayer.currentMediaItemIndex, position)
        }
        this.book = book
        media.clear()
        media.addAll(list)

        bookSource = ConcatenatingMediaSource()
        media.forEach {
            // A playable item without a media URI throws here.
            if (it.isPlayable) bookSource.addMediaSource(source.createMediaSource(MediaItem.fromUri(it.description.mediaUri!!)))
        }
        exoPlayer.setMediaSource(bookSource)
        exoPlayer.prepare()
        // The chapter's place among the sorted chapters is its item index in the concatenated
        // source (its `order` comes from the file name and may start at 1). With no bookmark yet,
        // one is created at the first chapter at 0 ms, because `updateBookMark` does nothing for a
        // book without a bookmark.
        if (book?.bookmark != null) exoPlayer.seekTo(maxOf(book.chapters.indexOf(book.activeChapter), 0), book.bookmark?.value ?: 0L)
        else runBlocking {
            BooksManager.insert(BookMark(0L, book?.chapters?.firstOrNull()?.id, book?.book?.ean))
            // The row as stored, with the id Room gave it, so that later updates match it.
            book?.apply { bookmark = BooksManager.get<BookMark>(this.book.ean) }
        }
        // Installed only after the source and bookmark are set up, so state updates always find a
        // loaded book.
        audioConnection.listener = playStateListener
    }

    /**
     * exoPlayer.play() runs before the active chapter is checked, so without one the player still
     * starts while an error state is shown.
     */
    fun play() {
        if (exoPlayer.isPlaying) {
            updateStateError(ERROR_CODE_CONTENT_ALREADY_PLAYING, "Ji\u017e se p\u0159ehr\u00e1v\u00e1")
            return
        }
        exoPlayer.play()
        val chapter = book?.activeChapter
        if (chapter != null) {
            audioConnection.chapter.postValue(chapter)
            play(chapter.id)
        } else {
            updateStateError(msg = "Nepovedlo se naj\u00edt \u017e\u00e1dnou knihu kter\u00fd by \u0161la p\u0159ehr\u00e1t")
            return
        }
    }

    /**
     * An id that is not among the chapters gives indexOf -1, clamped to 0. Example with chapters
     * A, B, C and the bookmark on B at 90000: play(B.id) seeks to (1, 90000), while play(C.id)
     * moves the bookmark to C at 0 and seeks to (2, 0).
     */
    fun play(chapterId: Int?) {
        if (chapterId == null) {
            updateStateError(msg = "Nepovedlo se naj\u00edt kapitolu")
            return
        }
        // After a stop the player is idle and must be prepared again.
        if (exoPlayer.playbackState == com.google.android.exoplayer2.Player.STATE_IDLE) exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        // PLAYING is published before the seek, so listeners see it at once.
        updateState(STATE_PLAYING)
        val chapter = book?.chapters?.firstOrNull { it.id == chapterId }
        val index = maxOf(book?.chapters?.indexOf(chapter) ?: 0, 0)
        if (book?.bookmark?.chapterId == chapterId) {
            Log.d("devlog-player", "seek to")
            exoPlayer.seekTo(index, book?.bookmark?.value ?: 0L)
        } else {
            runBlocking {
                Log.d("devlog-player", "seek to blocking")
                updateBookMark(book, index, 0L)
                exoPlayer.seekTo(index, 0L)
            }
        }
        chapter?.isPlaying = true
        book?.activeChapter = chapter
        audioConnection.chapter.postValue(book?.activeChapter)
    }

    /**
     * The ticker stops before the player does, so no save tick follows the stop. No bookmark is
     * written here, and the listener also skips STOPPED states.
     */
    fun stop() {
        if (exoPlayer.playbackState == com.google.android.exoplayer2.Player.STATE_IDLE) {
            updateStateError(msg = "Nic se nep\u0159ehr\u00e1v\u00e1")
            return
        }
        isUpdatingBookProgress = false
        exoPlayer.stop()
        updateState(STATE_STOPPED)
        book?.activeChapter?.isPlaying = false
        audioConnection.book.postValue(book)
        audioConnection.chapter.postValue(book?.activeChapter)
    }

    /**
     * Publishes PAUSED first, so playStateListener stops the ticker, then saves the bookmark at
     * the paused position.
     */
    fun pause() {
        if (exoPlayer.isPlaying.not()) {
            updateStateError(msg = "Nic se nep\u0159ehr\u00e1v\u00e1")
            return
        }
        updateState(STATE_PAUSED)
        exoPlayer.playWhenReady = false
        runBlocking {
            updateBookMark(book, exoPlayer.currentMediaItemIndex, position)
        }
        book?.activeChapter?.isPlaying = false
        audioConnection.chapter.postValue(book?.activeChapter)
    }

    /**
     * Moves 20 s within the current chapter only, and the bookmark takes the position read after
     * the seek call.
     */
    fun forward() {
        exoPlayer.seekTo(position + 20000)
        runBlocking {
            updateBookMark(book, exoPlayer.currentMediaItemIndex, position)
        }
    }

    fun rewind() {
        exoPlayer.seekTo(position - 20000)
        runBlocking {
            updateBookMark(book, exoPlayer.currentMediaItemIndex, position)
        }
    }

    /**
     * The parameter shadows the position property, so the bookmark stores the requested position,
     * not one read back from the player.
     */
    fun seekTo(position: Long) {
        exoPlayer.seekTo(position)
        runBlocking {
            updateBookMark(book, exoPlayer.currentMediaItemIndex, position)
        }
    }

    /**
     * No bookmark write here. The resulting position jump refreshes the metadata and the active
     * queue item.
     */
    fun skipToIndex(index: Int) {
        exoPlayer.seekTo(index, 0L)
    }

    /**
     * On the last chapter, playback goes on and only a transient END_OF_QUEUE error is shown, and
     * skipToPrevious does the same on the first chapter.
     */
    fun skipToNext() {
        if (exoPlayer.hasNextMediaItem()) exoPlayer.seekToNext()
        else updateStateError(
            ERROR_CODE_END_OF_QUEUE,
            "P\u0159ehr\u00e1v\u00e1 se posledn\u00ed kapitola"
        )
    }

    fun skipToPrevious() {
        if (exoPlayer.hasPreviousMediaItem()) exoPlayer.previous()
        else updateStateError(ERROR_CODE_END_OF_QUEUE, "P\u0159ehr\u00e1v\u00e1 se prvn\u00ed kapitola")
    }

    fun setVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    fun setSpeed(speed: Float) {
        exoPlayer.setPlaybackSpeed(speed)
    }

    /**
     * Clears the view model connection and the listener so no later state reaches this instance.
     */
    fun onDestroy() {
        audioConnection.unsubscribe(book)
        removeAudioFocus()
        mediaSession.release()
        audioConnection.clearConnection()
        audioConnection.listener = null
    }

    private fun removeAudioFocus(): Boolean {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this)
    }

    /**
     * STOPPED uses a fresh builder, so nothing set earlier on the shared AudioService builder
     * carries into it, while other states reuse that builder and keep its earlier settings. The
     * speed reported is the saved setting, not the player's.
     */
    private fun updateState(stateInt: Int, index: Int? = null) {
        val builder = when (stateInt) {
            PlaybackStateCompat.STATE_STOPPED -> PlaybackStateCompat.Builder()
                .setState(
                    stateInt,
                    position,
                    UserManager.settings?.playSpeed ?: 1f
                )
            else -> AudioService.playbackStateBuilder.setState(
                stateInt,
                position,
                UserManager.settings?.playSpeed ?: 1f
            )
        }
        index?.let { builder.setActiveQueueItemId(it.toLong()) }
        val state = builder.build()
        Log.d("devlog", "Player - update state - ${state.state}")
        audioConnection.playbackState.value = state
        mediaSession.setPlaybackState(state)
    }

    /**
     * The error shows for 3 s, then the state reverts to PLAYING or PAUSED from isPlaying. After a
     * stop this reverts to PAUSED, not STOPPED.
     */
    private fun updateStateError(code: Int = PlaybackStateCompat.ERROR_CODE_APP_ERROR, msg: String) {
        val state = AudioService.playbackStateBuilder
            .setState(
                PlaybackStateCompat.STATE_ERROR,
                position,
                UserManager.settings?.playSpeed ?: 1f
            )
            .setErrorMessage(code, msg)
            .build()
        audioConnection.playbackState.value = state
        mediaSession.setPlaybackState(state)
        handler.postDelayed({ updateState(if (exoPlayer.isPlaying) STATE_PLAYING else STATE_PAUSED) }, 3000)
    }

    /**
     * Missing names become the text "null" through toString. Afterwards the chapter at the current
     * item index becomes the active one, marked playing when playWhenReady is set.
     */
    private fun updateMetaData() {
        val art = book?.book?.image
        if (art != lastAlbumArt) {
            albumArt = BitmapFactory.decodeFile(book?.book?.image)
            lastAlbumArt = art
        }
        val metaData = MediaMetadataCompat.Builder()
            .putLong(
                MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,
                book?.activeChapter?.order?.toLong() ?: 0
            )
            .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, bookSource.size.toLong())
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
            .putString(
                MediaMetadataCompat.METADATA_KEY_TITLE,
                media.getOrNull(exoPlayer.currentMediaItemIndex)?.description?.title.toString()
            )
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, book?.book?.name.toString())
            .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, book?.book?.author)
            .putString(
                MediaMetadataCompat.METADATA_KEY_GENRE,
                context.getString(R.string.audiobook)
            )
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, book?.book?.ean.toString())
        mediaSession.setMetadata(metaData.build())
        val chapter = book?.chapters?.getOrNull(exoPlayer.currentMediaItemIndex)
        chapter?.isPlaying = exoPlayer.playWhenReady
        book?.activeChapter = chapter
        audioConnection.book.postValue(book)
        audioConnection.chapter.postValue(chapter)
    }

    // Media Player callback
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // IDLE follows stop() or an error. READY refreshes the metadata and starts or stops the
        // ticker from playWhenReady. ENDED resets the bookmark.
        when (playbackState) {
            com.google.android.exoplayer2.Player.STATE_IDLE -> {
                Log.d("devlog-player", "player idle")
                updateState(STATE_STOPPED)
                isUpdatingBookProgress = false
            }
            com.google.android.exoplayer2.Player.STATE_BUFFERING -> Log.d("devlog-player", "player buffering")
            com.google.android.exoplayer2.Player.STATE_READY -> {
                Log.d("devlog-player", "state ready $playWhenReady")
                updateMetaData()
                playerEnded = false
                Log.d("devlog-player", "duration: $duration")
                if (playWhenReady) {
                    book?.isPlaying = true
                    isUpdatingBookProgress = true
                    // Aligns saves to whole minutes of position. Example: at 125000 ms the cache
                    // starts at 5000, so the next save comes after 55 ticks.
                    progressCache = position % 60000
                    updateState(STATE_PLAYING)
                } else {
                    book?.isPlaying = false
                    isUpdatingBookProgress = false
                    updateState(STATE_PAUSED)
                }
            }
            com.google.android.exoplayer2.Player.STATE_ENDED -> {
                Log.d("devlog-player", "player ended")
                isUpdatingBookProgress = false
                // Set before updateBookMark, which then rewinds the bookmark to the first chapter
                // at 0, whatever index and progress are passed.
                playerEnded = true
                runBlocking {
                    updateState(STATE_STOPPED)
                    updateBookMark(book, 0, 0L)
                    book?.activeChapter?.isPlaying = false
                }
            }
            else -> Log.d("devlog-player", "player state unknown")
        }
    }

    /**
     * Fires on chapter changes and seeks, and always publishes PLAYING with the new item index as
     * the active queue item, even while paused.
     */
    override fun onPositionDiscontinuity(
        oldPosition: com.google.android.exoplayer2.Player.PositionInfo,
        newPosition: com.google.android.exoplayer2.Player.PositionInfo,
        reason: Int,
    ) {
        Log.d("devlogPosition", "index: ${exoPlayer.currentMediaItemIndex}")
        playerEnded = false
        updateMetaData()
        updateState(STATE_PLAYING, newPosition.mediaItemIndex)
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        Log.d("devlog", "onPlayerError: $error")
        // Besides the transient error state, a long toast informs the user.
        updateStateError(msg = "Do\u0161lo k chyb\u011b b\u011bhem p\u0159ehr\u00e1v\u00e1n\u00ed. Pros\u00edm restartujte aplikaci.")
        toast(context, R.string.error_unknown, Toast.LENGTH_LONG)
    }

    // AudioFocusChangeListener
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // play() publishes an error state if the player is already playing.
            AudioManager.AUDIOFOCUS_GAIN -> play()

            AudioManager.AUDIOFOCUS_LOSS,

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,

            AudioManager.AUDIOFOCUS_NONE -> pause()
        }
    }

    /**
     * Does nothing without a book or a bookmark. A null order means chapter 0, and an index past
     * the chapters leaves the bookmark's chapterId null. The value is posted, not set, because
     * this runs on the IO dispatcher. Example: order 2, progress 30000 stores chapters[2] at 30000
     * ms.
     */
    internal suspend fun updateBookMark(book: BookDetail?, order: Int?, progress: Long) {
        withContext(Dispatchers.IO) {
            val bookR = book ?: return@withContext
            val mark = bookR.bookmark ?: return@withContext
            if (playerEnded) {
                val chapter = bookR.chapters?.getOrNull(0)
                bookR.activeChapter = chapter
                mark.value = 0L
                mark.chapterId = chapter?.id
            } else {
                mark.value = progress
                Log.d("devlog-bookmark", "update order: $order, progress: $progress")
                val chapter = bookR.chapters?.getOrNull(order ?: 0)
                bookR.activeChapter = chapter
                mark.chapterId = chapter?.id
                bookR.bookmark = mark
            }
            BooksManager.updateOrCreate(mark)
            audioConnection.book.postValue(bookR)
        }

    }
}
