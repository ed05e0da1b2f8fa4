/*
 * Exercises AudioService as Android Auto uses it: a MediaBrowserCompat binds to the service,
 * browses the book tree and sends transport controls through a MediaControllerCompat. Meanwhile
 * the test reads the player and playback state from the AudioConnection view model.
 * ClockedAudioTrack and MediaSessionService are installed as shadows, so audio moves with the test
 * clock and controller commands reach the session's callback. Each test starts with two downloaded
 * books, the second marked as last played. Each ends by releasing the player and clearing the car
 * flag, since both would otherwise carry into the next test. Work crosses threads, so every step
 * is followed by advance or advanceUntil.
 */
package cz.telvotor.progresguru.features.playing

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.telephony.TelephonyManager
import androidx.car.app.connection.CarConnection
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import cz.telvotor.progresguru.user.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class, MediaSessionService::class, MediaSessionService.Controller::class])
class AudioServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun downloadBooks() {
        // Logging in is what makes UserManager.settings non-null; without it the safe call below
        // would skip setting lastPlayedBook.
        UserManager.login("access", "refresh", "ctenar@example.com")
        // Book 1 has two 2-second chapters and book 2 has three 30-second ones; the short chapters
        // let playback reach a second chapter within a few seconds.
        downloadedBook(context, 1L, "První kniha", 2, 2)
        downloadedBook(context, 2L, "Druhá kniha", 30, 30, 30)
        UserManager.settings?.lastPlayedBook = 2L
        UserManager.save()
    }

    @After
    fun stop() {
        releasePlayer()
        Car.isConnected = false
    }

    /** Connects as a media app (Android Auto) connects to the app's browser service. */
    private fun connect(): MediaBrowserCompat {
        // The callback does nothing, so the connection is detected by checking isConnected in a
        // loop.
        val browser = MediaBrowserCompat(
            context, ComponentName(context, AudioService::class.java), MediaBrowserCompat.ConnectionCallback(), null
        )
        browser.connect()
        advanceUntil { browser.isConnected }
        return browser
    }

    private fun MediaBrowserCompat.children(parentId: String): List<MediaBrowserCompat.MediaItem> {
        // Children arrive through the subscription callback on a later looper pass, so they are
        // held in this local and the looper is run until it is set.
        var children: List<MediaBrowserCompat.MediaItem>? = null
        subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: MutableList<MediaBrowserCompat.MediaItem>) {
                children = items
            }
        })
        // If nothing arrives, advanceUntil stops after its 50 rounds and the !! below fails the
        // test.
        advanceUntil { children != null }
        return children!!
    }

    /**
     * The session token is only available on a connected browser, so this is called on what
     * connect returned.
     */
    private fun MediaBrowserCompat.controls() = MediaControllerCompat(context, sessionToken).transportControls

    @Test
    fun browsesBooksAndTheirChapters() {
        val browser = connect()
        val books = browser.children(browser.root)
        // Book 2 was set as last played, so its subtitle is "Aktuální kniha", while book 1 shows
        // the author name "Autor 1" that downloadedBook gave it.
        assertEquals(listOf("První kniha", "Druhá kniha"), books.map { it.description.title })
        assertEquals(listOf("Autor 1", "Aktuální kniha"), books.map { it.description.subtitle })
        assertEquals(listOf("1", "2"), books.map { it.mediaId })

        val chapters = browser.children("2")
        assertEquals(listOf("kapitola 1", "kapitola 2", "kapitola 3"), chapters.map { it.description.title })
        // Browsing book 2 also makes it the session's queue, and the controller reads that queue
        // back through MediaSessionService.
        val controller = MediaControllerCompat(context, browser.sessionToken)
        assertEquals("Druhá kniha", controller.queueTitle)
        assertEquals(chapters.map { it.description.title }, controller.queue.map { it.description.title })
    }

    @Test
    fun givesTheTreeOnlyToAllowedApps() {
        connect()
        // audioService is found through the player, so it is read only after connect.
        val service = audioService
        // Only the Android Auto projection package gets a root; any other package gets null, and
        // so does the app itself when it asks for the recent root.
        assertNotNull(service.onGetRoot("com.google.android.projection.gearhead", 0, null))
        assertNull(service.onGetRoot("com.example.other", 0, null))
        val recent = Bundle().apply { putBoolean(BrowserRoot.EXTRA_RECENT, true) }
        assertNull(service.onGetRoot(context.packageName, 0, recent))
    }

    @Test
    fun preparesPlaysFromSearchAndSkipsInTheQueue() {
        val controls = connect().controls()
        // prepare carries no book, so the one loaded is the last played one, ean 2.
        controls.prepare()
        advance(500)
        assertEquals(2L, player.book?.book?.ean)

        // The query is lower case while the title is "První kniha", so the match ignores case and
        // selects book 1.
        controls.playFromSearch("první", null)
        advance(1000)
        assertEquals(1L, player.book?.book?.ean)
        assertEquals(STATE_PLAYING, state)

        // Queue item 1 ends up at ExoPlayer index 1, the second chapter.
        controls.skipToQueueItem(1)
        advance(500)
        assertEquals(1, player.exoPlayer.currentMediaItemIndex)
        assertEquals("kapitola 2", audioConnection.chapter.value?.name)
    }

    @Test
    fun playsABookAskedForByItsIdAndPlaysAgainAfterAStop() {
        val controls = connect().controls()
        controls.playFromSearch("druhá", null)
        // ExoPlayer starts on its own thread, so the test waits for isPlaying instead of a fixed
        // time.
        advanceUntil { player.exoPlayer.isPlaying }
        controls.pause()
        advance(200)

        controls.playFromMediaId("1", null)
        advanceUntil { player.exoPlayer.isPlaying }
        assertEquals(1L to true, player.book?.book?.ean to player.exoPlayer.isPlaying)

        // After stop, a plain play without a new book has to start playback again.
        controls.stop()
        advance(200)
        assertFalse(player.exoPlayer.isPlaying)
        controls.play()
        advanceUntil { player.exoPlayer.isPlaying }
        assertTrue(player.exoPlayer.isPlaying)
    }

    @Test
    fun keepsTheProgressOfABookFirstPlayedFromTheSession() {
        val controls = connect().controls()
        controls.playFromSearch("první", null)
        // Book 1's first chapter lasts 2 s, so index 1 is reached after about 2 s of clocked
        // audio, and the extra 500 ms lands inside chapter 2.
        advanceUntil { player.exoPlayer.currentMediaItemIndex == 1 }
        advance(500)
        controls.pause()
        advance(200)

        // After the pause the saved bookmark names the second chapter; the range of 300 to 2000 ms
        // allows for how far past the chapter start the pause lands.
        val mark = savedBook(1L).bookmark!!
        assertEquals(savedBook(1L).chapters[1].id, mark.chapterId)
        assertTrue("${mark.value}", mark.value in 300L..2000L)
    }

    @Test
    fun showsThePlaybackNotificationInTheForeground() {
        connect().controls().playFromSearch("druhá", null)
        val service = audioService
        // The service goes to the foreground only after playback has started on another thread,
        // hence the wait.
        advanceUntil { shadowOf(service).lastForegroundNotification != null }
        assertEquals(AudioService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(AudioService.NOTIFICATION_ID)
        assertEquals("audio_channel", notification.channelId)
        // The chapter name is the title and the book name is the text.
        assertEquals("kapitola 1", shadowOf(notification).contentTitle)
        assertEquals("Druhá kniha", shadowOf(notification).contentText)
    }

    @Test
    fun pausesForNoiseHeadsetAndCalls() {
        // The permission is granted for the third case, which changes the phone's call state.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val controls = connect().controls()
        // One entry per way to pause: the noisy-audio broadcast, a headset unplug with state 0,
        // and null, which selects the ringing call on the TelephonyManager shadow.
        val pauses = listOf(
            Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0),
            null
        )
        pauses.forEach { pause ->
            controls.playFromSearch("druhá", null)
            advanceUntil { player.exoPlayer.isPlaying }
            assertEquals(STATE_PLAYING, state)
            if (pause != null) context.sendBroadcast(pause)
            else shadowOf(context.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
            advance(500)
            assertEquals("$pause", STATE_PAUSED, state)
        }
    }

    @Test
    fun followsTheCarConnection() {
        // The provider is registered under the authority that CarConnection queries, so at first
        // the service sees a projection connection.
        Robolectric.setupContentProvider(CarConnectionProvider::class.java, "androidx.car.app.connection")
        connect()
        advanceUntil { Car.isConnected }
        assertTrue(Car.isConnected)

        // query returns this value, so changing it and sending the update broadcast makes the next
        // query report no car.
        CarConnectionProvider.type = CarConnection.CONNECTION_TYPE_NOT_CONNECTED
        context.sendBroadcast(Intent(CarConnection.ACTION_CAR_CONNECTION_UPDATED))
        advanceUntil { !Car.isConnected }
        assertFalse(Car.isConnected)
    }

    /** Stands in for Android Auto's provider of the car connection state. */
    class CarConnectionProvider : ContentProvider() {
        /**
         * Shared by every instance of the provider, so the test can change what any of them
         * reports.
         */
        companion object {
            var type = CarConnection.CONNECTION_TYPE_PROJECTION
        }

        /**
         * The cursor has one row with the current type, whatever uri, projection or selection is
         * asked for.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(CarConnection.CAR_CONNECTION_STATE)).apply { addRow(arrayOf(type)) }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
