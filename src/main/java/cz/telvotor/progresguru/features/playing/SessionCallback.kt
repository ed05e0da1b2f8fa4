/*
 * Turns media session commands from controllers into calls on the shared Player. Play, search and
 * prepare handlers pick a book through BooksManager, using the last played book from UserManager
 * settings as a fallback, then call initPlayer and, for play variants, play. Suspending database
 * lookups run inside runBlocking, so the callback thread waits until the book is loaded. Transport
 * controls such as pause, stop, seek, skip and rewind go straight to Player, and a few callbacks
 * only log.
 */
package cz.telvotor.progresguru.features.playing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.room.withTransaction
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.user.UserManager
import kotlinx.coroutines.runBlocking

class SessionCallback(
    private val service: AudioService,
    private val mediaSession: MediaSessionCompat,
    val player: Player
) : MediaSessionCompat.Callback() {
    /**
     * Resumes if a book is already loaded; otherwise it loads the last played book, or else the
     * first book in the library, before playing.
     */
    override fun onPlay() {
        runBlocking {
            if (player.book != null) {
                player.play()
                return@runBlocking
            }

            // The list is loaded even when a last played book exists, and is only used when none
            // does.
            val list = BooksManager.getBooks()

            var found = false
            // If settings are null or lastPlayedBook is null, found stays false and the first book
            // is used; with an empty library firstOrNull passes null to initPlayer.
            UserManager.settings?.lastPlayedBook?.let {
                val book = BooksManager.getBook(it)
                player.initPlayer(book)
                found = true
            }

            if (!found) {
                player.initPlayer(list.firstOrNull())
            }
            player.play()

        }
    }

    override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
        super.onPlayFromMediaId(mediaId, extras)
        runBlocking {
            // the app passes a chapter id as int
            // other clients pass a book id as long
            if (extras?.getBoolean("app") != true) {
                // mediaId!! throws when the id is null, and toLong throws NumberFormatException
                // when the text is not a number.
                val id = mediaId!!.toLong()
                val book = BooksManager.getBook(id)
                player.initPlayer(book)
                player.play()
            } else {
                val chapterId = mediaId!!.toInt()
                // The chapter is read inside a Room transaction, and only its id goes to play;
                // initPlayer is not called on this path.
                val chapter = BooksManager.database.withTransaction {
                    BooksManager.chapterManager.get(chapterId)
                }
                player.play(chapter.id)
            }
        }
    }

    override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
        Log.d("pavel-session", "onCommand: $command")
        super.onCommand(command, extras, cb)
    }

    /**
     * A null query falls back to the last played book, or else the first book, and then plays.
     */
    override fun onPlayFromSearch(query: String?, extras: Bundle?) {
        Log.d("pavel-session", "play from search: $query")
        runBlocking {

            val books = BooksManager.getBooks()

            if (query == null) {
                val lastPlayedBookId = UserManager.settings?.lastPlayedBook
                if (lastPlayedBookId != null) {
                    val book = BooksManager.getBook(lastPlayedBookId)
                    player.initPlayer(book)
                } else {
                    player.initPlayer(books.firstOrNull())
                }
                player.play()
                return@runBlocking
            }

            // Picks the first book whose name contains the query, ignoring case; books with a null
            // name never match. For example, "hob" matches "The Hobbit".
            val book = books.firstOrNull { it.book.name?.contains(query, ignoreCase = true) == true }
                ?: run {
                    val lastPlayedBookId = UserManager.settings?.lastPlayedBook
                    if (lastPlayedBookId != null) {
                        val book = BooksManager.getBook(lastPlayedBookId)
                        player.initPlayer(book)
                    } else {
                        player.initPlayer(books.firstOrNull())
                    }
                    null
                }

            book?.let {
                player.initPlayer(book)
            }
            player.play()
        }
    }

    override fun onCustomAction(action: String?, extras: Bundle?) {
        Log.d("pavel-session", "custom action: $action")
        super.onCustomAction(action, extras)
        // Only the two custom actions defined on AudioService are handled; any other action string
        // is logged and ignored.
        if (action == AudioService.CUSTOM_FAST_FORWARD) {
            player.forward()
        } else if (action == AudioService.CUSTOM_REWIND) {
            player.rewind()
        }
    }

    /**
     * Follows the same search rules as onPlayFromSearch but never starts playback. It also has no
     * first-book fallback, so with no last played book the player is left unchanged.
     */
    override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
        Log.d("pavel-session", "prepare from search: $query")
        runBlocking {

            if (query == null) {
                val lastPlayedBookId = UserManager.settings?.lastPlayedBook
                if (lastPlayedBookId != null) {
                    val book = BooksManager.getBook(lastPlayedBookId)
                    player.initPlayer(book)
                }
                return@runBlocking
            }

            val books = BooksManager.getBooks()

            val book = books.firstOrNull { it.book.name?.contains(query, ignoreCase = true) == true }
                ?: run {
                    val lastPlayedBookId = UserManager.settings?.lastPlayedBook
                    if (lastPlayedBookId != null) {
                        val book = BooksManager.getBook(lastPlayedBookId)
                        player.initPlayer(book)
                    }
                    null
                }

            book?.let {
                player.initPlayer(book)
            }
        }
    }

    /**
     * Only logs; nothing is prepared from the URI.
     */
    override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
        Log.d("pavel-session", "prepare from uri, $uri")
    }

    override fun onSkipToNext() {
        Log.d("pavel-session", "skip to next")
        super.onSkipToNext()
        player.skipToNext()
    }

    override fun onSkipToPrevious() {
        Log.d("pavel-session", "skip to previous")
        super.onSkipToPrevious()
        player.skipToPrevious()
    }

    override fun onPause() {
        Log.d("pavel-session", "pause")
        player.pause()
    }

    override fun onStop() {
        Log.d("pavel-session", "stop")
        player.stop()
    }

    override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
        Log.d("pavel-session", "mediaButton event: ${mediaButtonEvent?.action}")
        return super.onMediaButtonEvent(mediaButtonEvent)
    }

    override fun onFastForward() {
        Log.d("pavel-session", "fast forward")
        player.forward()
    }

    override fun onRewind() {
        Log.d("pavel-session", "rewind")
        player.rewind()
    }

    override fun onSeekTo(pos: Long) {
        Log.d("pavel-session", "seek to")
        player.seekTo(pos)
    }

    override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
        Log.d("pavel-session", "onPrepareFromMediaId")
        super.onPrepareFromMediaId(mediaId, extras)
    }

    override fun onPrepare() {
        runBlocking {
            // Returns without loading anything when settings or lastPlayedBook is null.
            val lastPlayedBookId = UserManager.settings?.lastPlayedBook ?: return@runBlocking
            val book = BooksManager.getBook(lastPlayedBookId)
            player.initPlayer(book)
        }
    }

    override fun onSkipToQueueItem(id: Long) {
        Log.d("pavel-session", "item skipped")
        // The queue item id is narrowed with toInt and passed to the player as an index.
        player.skipToIndex(id.toInt())
    }

    override fun onRemoveQueueItem(description: MediaDescriptionCompat?) {
        // Only logs; the queue is not changed.
        Log.d("pavel-session", "remove queue item")
    }
}
