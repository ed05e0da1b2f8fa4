/*
 * Drives NotificationService directly by handing it data messages from pushMessage, then reads
 * what Robolectric's shadow NotificationManager and shadow application recorded. Normally a
 * message yields one notification on "notification_channel" and one "newNotification" broadcast.
 * When the car flag is set, the message yields neither. Car.isConnected is reached through the
 * class rather than an instance, so its value outlives a test, and leaveCar clears it after each
 * one. The last test logs a user in and checks that a new token reaches the shop server.
 */
package cz.telvotor.progresguru.features.notifications

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import cz.telvotor.progresguru.features.playing.Car
import cz.telvotor.progresguru.ui.notifications.JANA
import cz.telvotor.progresguru.ui.notifications.detail.NotificationDetailActivity
import cz.telvotor.progresguru.ui.notifications.logInJana
import cz.telvotor.progresguru.ui.notifications.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shop.ShopServer

/**
 * A data message as the messaging service hands it on.
 */
fun pushMessage(id: Int, title: String, body: String): RemoteMessage =
    RemoteMessage.Builder("123456789012@fcm.googleapis.com")
        .setData(mapOf("notification_id" to id.toString(), "title" to title, "body" to body))
        .build()

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    private val service = Robolectric.buildService(NotificationService::class.java).create().get()

    // A getter, so each read sees the notifications posted up to that moment rather than a list
    // captured when the test object was built.
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private val broadcasts get() = shadowOf(app).broadcastIntents.filter { it.action == "newNotification" }

    @After
    fun leaveCar() {
        Car.isConnected = false
    }

    @Test
    fun dataMessagePostsNotificationThatOpensItsDetail() {
        service.onMessageReceived(pushMessage(2, "Sleva na balíček", "Balíček Naučné nyní za 299 Kč."))

        val notification = posted.single()
        assertEquals("notification_channel", notification.channelId)
        assertEquals("Sleva na balíček", shadowOf(notification).contentTitle)
        assertEquals("Balíček Naučné nyní za 299 Kč.", shadowOf(notification).contentText)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationDetailActivity::class.java.name, opens.component?.className)
        assertEquals(2, opens.getIntExtra("id", -1))
        assertEquals(1, broadcasts.size)
    }

    @Test
    fun messageWithoutIdIsStillPosted() {
        // There is no notification_id key at all, and the service still has to post the
        // notification instead of failing on the missing id.
        service.onMessageReceived(RemoteMessage.Builder("123456789012@fcm.googleapis.com")
            .setData(mapOf("title" to "Novinka", "body" to "Nová kniha v obchodě.")).build())

        assertEquals("Novinka", shadowOf(posted.single()).contentTitle)
    }

    @Test
    fun messageIsDroppedWhileACarIsConnected() {
        Car.isConnected = true
        service.onMessageReceived(pushMessage(2, "Sleva na balíček", "Balíček Naučné nyní za 299 Kč."))

        assertTrue(posted.isEmpty())
        assertTrue(broadcasts.isEmpty())
    }

    @Test
    fun newTokenIsSentToTheServer() {
        logInJana()
        service.onNewToken("token-z-firebase")
        // The token is not expected on the server the instant onNewToken returns, so the test
        // waits until the server's record of the logged-in user holds it.
        waitFor { ShopServer.user(JANA)!!.firebaseToken == "token-z-firebase" }
    }
}
