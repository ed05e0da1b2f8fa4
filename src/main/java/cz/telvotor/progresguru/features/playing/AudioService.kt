/*
 * Runs audiobook playback as a media browser service. onCreate builds a media session, a Player
 * and a notification manager, and registers listeners that pause playback on headset unplug, noisy
 * audio output or a phone call. Browsing clients get a root: loading it lists the books that have
 * chapters, and loading any other id treats it as a book number, makes that book's chapters the
 * session queue and loads them into the player. Transport commands reach the player through
 * SessionCallback. The service stays in the foreground while the playback notification is posted
 * and stops itself when that notification is cancelled.
 */
package cz.telvotor.progresguru.features.playing

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

import androidx.car.app.connection.CarConnection
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.ui.PlayerNotificationManager

import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.model.DisplayMode
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.progresguru.user.UserManager

import kotlinx.coroutines.runBlocking

/**
 * Audio focus changes are forwarded to Player, and notification callbacks start or stop the
 * foreground service.
 */
class AudioService : MediaBrowserServiceCompat(),
    AudioManager.OnAudioFocusChangeListener,
    PlayerNotificationManager.NotificationListener {

    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var player: Player
    /**
     * Assigned inside initMediaSession from the session's own controller, so the receivers and the
     * call listener can only pause once onCreate has run.
     */
    private lateinit var transportControls: MediaControllerCompat.TransportControls
    private lateinit var playerNotificationManager: PlayingNotificationManager
    private lateinit var carConnection: CarConnection

    private lateinit var telephonyManager: TelephonyManager
    private var ongoingCall: Boolean = false
    // The call state callback registered on Android 12 and later, unregistered in onDestroy.
    private var telephonyCallback: Any? = null

    // Only projection (Android Auto) counts as a connected car
    private val carConnectionObserver = Observer<Int> {
        Car.isConnected = it == CarConnection.CONNECTION_TYPE_PROJECTION
    }

    /**
     * The system sends this when audio is about to move from headphones to the speaker, so
     * playback pauses instead of playing aloud.
     */
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("mirek","becoming Noisy")
            transportControls.pause()
        }
    }

    private val headsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra gives null or -1 and falls to the else branch; only
            // unplugging (0) pauses, and plugging in (1) does not resume.
            val state = intent?.getIntExtra("state", -1)
            when (state) {
                0 -> {
                    Log.d("mirek", "Headset is unplugged")
                    transportControls.pause()
                }
                1 -> Log.d("mirek", "Headset is plugged")
                else -> Log.d("mirek", "I have no idea what the headset state is")
            }

        }
    }

    /**
     * Used directly below Android 12 and as the target of the Android 12+ callback, which passes
     * an empty number. Only off-hook or ringing pauses; idle does nothing, so playback is not
     * resumed after a call.
     */
    private val phoneStateListener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: Pause music
                transportControls.pause()
                ongoingCall = true
            }
        }
    }

    /**
     * Read once, when the service object is constructed, so a later change of displayMode applies
     * only to a new service instance. The playable hint is 1 (list) for DisplayMode.LIST and 2
     * (grid) otherwise, including when settings is null.
     */
    private val rootExtras = Bundle().apply {
        putBoolean(MEDIA_SEARCH_SUPPORTED, false)
        putBoolean(CONTENT_STYLE_SUPPORTED, true)
        putInt(CONTENT_STYLE_PLAYABLE_HINT, if (UserManager.settings?.displayMode == DisplayMode.LIST) 1 else 2)
    }

    /**
     * The getter builds a new array on every access.
     */
    private val allowedPackages: Array<String>
        get() = arrayOf("cz.telvotor.progresguru", "com.google.android.projection.gearhead", "com.example.android.mediacontroller")

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // A client asking for a recent or suggested root is refused with null, as is any package
        // not in allowedPackages.
        val allowBrowsing = rootHints?.getBoolean(BrowserRoot.EXTRA_RECENT) ?: false
        val allowSearching = rootHints?.getBoolean(BrowserRoot.EXTRA_SUGGESTED) ?: false

        val isAuthorized = !allowBrowsing && !allowSearching && clientPackageName in allowedPackages
        return if (!isAuthorized) null else BrowserRoot(ROOT_ID, rootExtras)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Blocks the calling thread until BooksManager returns, so the result is sent before
        // onLoadChildren returns and no detach is needed.
        runBlocking {
            val mediaItems =
                if (parentId == ROOT_ID) loadBooks() else loadChaptersAndPlay(parentId)
            result.sendResult(mediaItems)
        }
    }

    private suspend fun loadBooks(): ArrayList<MediaBrowserCompat.MediaItem> {
        val mediaItems = arrayListOf<MediaBrowserCompat.MediaItem>()
        val books = BooksManager.getBooks()
        books.forEach {
            // Books without chapters are left out; each listed book is playable, not browsable,
            // and its media id is the ean as text, the same form loadChaptersAndPlay parses back.
            if (it.hasChapters) {
                val extras = MediaDescriptionCompat.Builder()
                    .setMediaId(it.book.ean.toString())
                    .setTitle(it.book.name)
                // image holds a local file path, used both for the bitmap and as the icon URI; if
                // the file cannot be decoded, the bitmap is null.
                it.book.image?.let { localUri ->
                    extras.setIconBitmap(BitmapFactory.decodeFile(localUri))
                    val uri = Uri.parse(localUri)
                    extras.setIconUri(uri)
                }
                // The subtitle shows the current-book string only when lastPlayedBook equals this
                // ean; null settings or a null lastPlayedBook fall back to the author.
                if (UserManager.settings?.lastPlayedBook?.let { lp -> lp == it.book.ean } == true) {
                    extras.setSubtitle(getString(R.string.current_book))
                } else {
                    extras.setSubtitle(it.book.author)
                }
                mediaItems += MediaBrowserCompat.MediaItem(
                    extras.build(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                )
            }
        }
        return mediaItems
    }

    /**
     * Listing a book's chapters replaces the session queue and reinitialises the player, so
     * browsing a book also changes what is loaded for playback.
     */
    private suspend fun loadChaptersAndPlay(parentId: String): ArrayList<MediaBrowserCompat.MediaItem> {
        val book = BooksManager.getBook(parentId.toLong())
        val mediaItems = ArrayList(book.chaptersToMediaItems())
        // Queue ids are chapter positions: the third chapter gets id 2.
        val queue = mediaItems.mapIndexed { idx: Int, chapter: MediaBrowserCompat.MediaItem ->
            MediaSessionCompat.QueueItem(
                chapter.description,
                idx.toLong()
            )
        }
        mediaSession.setQueueTitle(book.book.name)
        mediaSession.setQueue(queue)
        player.initPlayer(book, mediaItems)
        return mediaItems
    }

    /**
     * Order matters: the notification manager and Player both take the session, the callback needs
     * the player, and the receivers use transportControls, which the session setup assigns.
     */
    override fun onCreate() {
        super.onCreate()
        mediaSession = initMediaSession()
        carConnection = CarConnection(this)
        carConnection.type.observeForever(carConnectionObserver)
        playerNotificationManager = PlayingNotificationManager(
            this,
            mediaSession,
            this
        )
        player = Player(applicationContext, mediaSession, playerNotificationManager)

        val callback = SessionCallback(this, mediaSession, player)
        mediaSession.setCallback(callback)

        registerReceiver(becomingNoisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        registerReceiver(headsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // On Android 12 and later, call pausing works only if READ_PHONE_STATE is already granted;
        // otherwise no call listener is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                telephonyManager.registerTelephonyCallback(
                    mainExecutor,
                    object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                        override fun onCallStateChanged(state: Int) {
                            phoneStateListener.onCallStateChanged(state, "")
                        }
                    }.also { telephonyCallback = it })
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("mirek-service", "start command")
        // Media button intents routed to the service are dispatched to the session callback;
        // anything else goes straight to the superclass.
        if (intent != null && intent.action == Intent.ACTION_MEDIA_BUTTON) {
            MediaButtonReceiver.handleIntent(mediaSession, intent)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        Log.d("mirek-service","stop")
        super.onDestroy()
        // Detaches the player from the notification manager before the listeners and the session
        // are torn down.
        playerNotificationManager.setPlayer(null)
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (telephonyCallback as? TelephonyCallback)?.let { telephonyManager.unregisterTelephonyCallback(it) }
        }
        // Both receivers are registered unconditionally in onCreate, so both are unregistered
        // here.
        arrayOf(becomingNoisyReceiver, headsetReceiver).forEach { unregisterReceiver(it) }
        carConnection.type.removeObserver(carConnectionObserver)

        // Deactivates the session and clears its metadata before release, so controllers see no
        // stale track.
        mediaSession.isActive = false
        mediaSession.setMetadata(null)
        mediaSession.release()
    }

    private fun initMediaSession(): MediaSessionCompat {
        // Media buttons go to MediaButtonReceiver, and the pending broadcast lets the system
        // deliver them to it.
        val mediaButtonReceiver =
            ComponentName(packageName, MediaButtonReceiver::class.java.name)

        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON).apply {
            component = mediaButtonReceiver
        }
        // Android 12 and later need an explicit mutability flag on the PendingIntent, so
        // FLAG_IMMUTABLE is added there.
        val mediaIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                this,
                0,
                mediaButtonIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else PendingIntent.getBroadcast(
            this,
            0,
            mediaButtonIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The session starts active with the shared initial state and handles queue commands.
        // Setting its token on the service lets browser clients connect. The session activity
        // reopens MainActivity in a fresh task.
        return MediaSessionCompat(applicationContext, "ProgressGuru", mediaButtonReceiver, mediaIntent).apply {
            setPlaybackState(playbackStateBuilder.build())
            setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
            isActive = true
            setSessionToken(sessionToken)
            transportControls = controller.transportControls
            val launchIntent = PendingIntent.getActivity(
                this@AudioService,
                0,
                Intent(this@AudioService, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            setSessionActivity(launchIntent)
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        player.onAudioFocusChange(focusChange)
    }

    /**
     * Every posted notification promotes the service to the foreground, always under
     * NOTIFICATION_ID rather than the id passed in.
     */
    override fun onNotificationPosted(
        notificationId: Int,
        notification: Notification,
        ongoing: Boolean
    ) {
        Log.d("mirek-service", "notification posted id: $notificationId")

        super.onNotificationPosted(notificationId, notification, ongoing)
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onNotificationCancelled(
        notificationId: Int,
        dismissedByUser: Boolean
    ) {
        super.onNotificationCancelled(notificationId, dismissedByUser)
        Log.d("mirek-service", "notification cancelled")
        // Stops the service on any cancellation, whether or not the user dismissed the
        // notification.
        stopService(Intent(applicationContext, this.javaClass))
    }

    companion object {
        /**
         * ROOT_ID is the only id onLoadChildren treats as the book list; every other id is taken
         * as a book number.
         */
        const val MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"
        const val ROOT_ID = "cz.telvotor.progresguru.BOOKS"
        const val NOTIFICATION_ID = 2025

        /**
         * Names for the custom rewind and fast-forward actions.
         */
        const val CUSTOM_REWIND = "cz.telvotor.progresguru.customRewind"
        const val CUSTOM_FAST_FORWARD = "cz.telvotor.progresguru.customFastForward"

        private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        private const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"

        /**
         * One shared builder in the companion, so every service instance starts from it. Initial
         * state is NONE with an unknown position and speed 1; the action bitmask tells controllers
         * which commands to offer.
         */
        val playbackStateBuilder = PlaybackStateCompat.Builder().apply {
            setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
            setActions(
                PlaybackStateCompat.ACTION_PLAY
                        or PlaybackStateCompat.ACTION_PLAY_PAUSE
                        or PlaybackStateCompat.ACTION_PAUSE
                        or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        or PlaybackStateCompat.ACTION_FAST_FORWARD
                        or PlaybackStateCompat.ACTION_REWIND
                        or PlaybackStateCompat.ACTION_STOP
                        or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
            )
        }
    }
}
