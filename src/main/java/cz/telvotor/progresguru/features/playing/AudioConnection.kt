/*
 * Binds the app to AudioService through a MediaBrowserCompat and exposes playback to the UI as
 * LiveData. Construction starts the connection. Once connected, a media controller is built, its
 * transport controls are posted, and its callback mirrors playback state into playbackState, into
 * the current book's playing flags and into listener. The subscribe methods prepare the book's
 * bookmark, subscribe the browser to the book's ean, remember it as last played, and then start
 * playback. Every control method goes through the posted transport controls, so commands issued
 * before the connection completes do nothing.
 */
package cz.telvotor.progresguru.features.playing

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.utils.ProgressGuru

import kotlinx.coroutines.runBlocking

class AudioConnection(application: Application) : AndroidViewModel(application) {
    /**
     * Assigned only in onConnected, because the session token it needs exists only after the
     * browser connects.
     */
    private lateinit var mediaController: MediaControllerCompat

    /**
     * getApplication casts to ProgressGuru, so the hosting Application must be that class.
     */
    val context: Context
        get() = getApplication<ProgressGuru>().applicationContext

    val book = MutableLiveData<BookDetail?>(null)
    val chapter = MutableLiveData<Chapter?>(null)
    val playbackState = MutableLiveData<PlaybackStateCompat?>(null)
    /**
     * Stays null until onConnected posts the controls. Because postValue is asynchronous, a read
     * made right after connecting can still see null.
     */
    val transportControls = MutableLiveData<MediaControllerCompat.TransportControls?>(null)
    val position = MutableLiveData<Long?>(null)
    /**
     * Nothing in this class posts a Player, so setSpeed works only if outside code sets one.
     */
    val player = MutableLiveData<Player?>(null)

    /**
     * The default false keeps the browser connected after the ViewModel is cleared.
     */
    var clear = false

    override fun onCleared() {

        super.onCleared()

        if (clear)
            mediaBrowser.disconnect()

    }

    /**
     * Resets only these four values; the transport controls, the player and any browser
     * subscription stay as they are.
     */
    fun clearConnection() {

        position.postValue(null)
        book.postValue(null)
        chapter.postValue(null)
        playbackState.postValue(null)

    }

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()

            mediaController =
                MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                    this@AudioConnection.transportControls.postValue(transportControls)
                    registerCallback(controllerCallback)
                }
        }
    }

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        // Any state other than STATE_PLAYING, including null, marks the book and its active
        // chapter as not playing. These flags are changed in place without posting, so observers
        // of book are not notified.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.postValue(state)
            if (state?.state == PlaybackStateCompat.STATE_PLAYING) {
                book.value?.isPlaying = true
                book.value?.activeChapter?.isPlaying = true
            } else {
                book.value?.isPlaying = false
                book.value?.activeChapter?.isPlaying = false
            }

            listener?.onStateChanged(state)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {

        }
    }

    var listener: OnPlayBackChangedListener? = null

    /**
     * Only logs results; loaded children are not stored anywhere.
     */
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            super.onChildrenLoaded(parentId, children)
            Log.d("playback-sub", "chilndren loaded ${children.size}")
        }

        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>, options: Bundle) {
            super.onChildrenLoaded(parentId, children, options)
            Log.d("playback-sub", "children loaded ${children.size}")
        }

        override fun onError(parentId: String, options: Bundle) {
            super.onError(parentId, options)
            Log.d("playback-sub", "subscription error for book id $parentId")
        }

        override fun onError(parentId: String) {
            super.onError(parentId)
            Log.d("playback-sub", "subscription error for book id $parentId")
        }
    }

    // Declared after the callbacks, which are needed when it is constructed
    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(
        context,
        ComponentName(context, AudioService::class.java),
        connectionCallback,
        null
    )

    /**
     * Runs after the property initializers above, so mediaBrowser already exists.
     */
    init {
        mediaBrowser.connect()
    }

    /**
     * runBlocking blocks the calling thread until the book is loaded and saved.
     */
    fun subscribe(b: BookDetail?) {

        Log.d("playback", "book subscribe")

        runBlocking {
            if (! mediaBrowser.isConnected) {
                mediaBrowser.connect()
            }

            // When the ean changes, the previous book's playback is stopped and its subscription
            // dropped. Two null books compare equal, so nothing is unsubscribed.
            if (b?.book?.ean != book.value?.book?.ean)
                book.value?.let {
                    unsubscribe(it)
                    position.postValue(null)
                }

            // A null book is looked up with ean 0.
            val detail = BooksManager.getBook(b?.book?.ean ?: 0L)

            // Books without a bookmark start at their first chapter
            if (detail.bookmark == null) {
                // first() throws if the book has no chapters.
                val mark = BookMark(0L, detail.chapters.first().id, detail.book.ean)
                detail.bookmark = mark
                detail.bookmark?.let {
                    BooksManager.updateOrCreate(it)
                }
            }

            mediaBrowser.subscribe("${detail.book.ean}", subscriptionCallback)

            UserManager.settings?.lastPlayedBook = detail.book.ean
            UserManager.save()

            book.postValue(detail)
            // Uses whichever controls are already posted; if none are, the book is prepared but
            // does not play.
            transportControls.value?.play()

        }

    }

    /**
     * Unlike subscribe(b), this uses the passed BookDetail as given, without reloading it, and
     * mutates it in place.
     */
    fun subscribe(book: BookDetail?, chapter: Chapter?) {
        Log.d("playback", "subscribe book and chapter")

        runBlocking {
            if (! mediaBrowser.isConnected) {
                mediaBrowser.connect()
            }

            if (book?.book?.ean != this@AudioConnection.book.value?.book?.ean)
                this@AudioConnection.book.value?.let { unsubscribe(it) }


            chapter?.isPlaying = true
            book?.activeChapter = chapter

            // Choosing another chapter restarts at its beginning: a bookmark on chapter 3 at value
            // 120000 becomes chapter 5 at value 0. Picking the same chapter keeps the saved value.
            if (book?.bookmark != null){
                if (book.bookmark?.chapterId != chapter?.id){
                    book.bookmark?.chapterId = chapter?.id
                    book.bookmark?.value = 0L
                }
            }
            else {
                val mark = BookMark(0L, chapter?.id, book?.book?.ean)
                BooksManager.updateOrCreate (mark)
                book?.bookmark = mark
            }
            BooksManager.updateOrCreate(book?.bookmark)

            this@AudioConnection.book.postValue(book)
            this@AudioConnection.chapter.postValue(chapter)
            mediaBrowser.subscribe("${book?.book?.ean}", subscriptionCallback)

            UserManager.settings?.lastPlayedBook = book?.book?.ean
            UserManager.save()

            // The chapter id is sent as the media id, with the extra "app" set to true.
            transportControls.value?.playFromMediaId("${chapter?.id}", Bundle().apply { putBoolean("app", true) })
        }
    }

    /**
     * Resuming goes through subscribe, which reloads the book from BooksManager before calling
     * play. With no current book, it looks up ean 0.
     */
    fun playPause() {
        if (playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING) {
            pause()
        } else {
            subscribe(book.value)
        }
    }

    fun pause() {

        transportControls.value?.pause()
    }

    /**
     * Ignored when no book is loaded; the same check guards forward.
     */
    fun rewind() {
        if (book.value != null)
            transportControls.value?.rewind()
    }

    fun forward() {
        if (book.value != null)
            transportControls.value?.fastForward()
    }

    fun next() {

        transportControls.value?.skipToNext()
    }

    fun previous() {

        transportControls.value?.skipToPrevious()
    }

    fun seekTo(position: Long) {
        transportControls.value?.seekTo(position)
    }

    fun setSpeed(speed: Float) {
        player.value?.setSpeed(speed)
    }

    /**
     * The id must match the "${ean}" string used in subscribe. A null book yields "null".
     */
    fun unsubscribe(book: BookDetail?) {

        if (! mediaBrowser.isConnected) {
            mediaBrowser.connect()
        }

        transportControls.value?.stop()
        mediaBrowser.unsubscribe("${book?.book?.ean}", subscriptionCallback)
    }
}
