/*
 * Checks that a push message makes the shelf reload its unread badge from ShopServer. The shelf
 * first shows 2 for the JANA account. A fourth notification is then added on the server, and a
 * NotificationService built by Robolectric receives a push through onMessageReceived. The badge
 * must then read 3, the size of the server's list.
 */
package cz.telvotor.progresguru.ui.shelf

import android.view.View
import android.widget.TextView
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.features.notifications.NotificationService
import cz.telvotor.progresguru.features.notifications.pushMessage
import cz.telvotor.progresguru.ui.notifications.JANA
import cz.telvotor.progresguru.ui.notifications.logInJana
import cz.telvotor.progresguru.ui.notifications.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import shop.ShopNotification
import shop.ShopServer

@RunWith(RobolectricTestRunner::class)
class NotificationBadgeTest {

    @Test
    fun pushMessageReloadsTheBadgeFromTheServerCount() {
        logInJana()
        val shelf = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = shelf.findViewById<View>(R.id.circle_notification_count)
        val count = shelf.findViewById<TextView>(R.id.notification_count)
        waitFor { badge.visibility == View.VISIBLE && count.text.toString() == "2" }

        ShopServer.user(JANA)!!.notifications += ShopNotification().apply { id = 4; title = "Nová kniha" }
        // The service is only created, never started, and onMessageReceived is called on it
        // directly.
        Robolectric.buildService(NotificationService::class.java).create().get()
            .onMessageReceived(pushMessage(4, "Nová kniha", "Právě vyšla."))
        waitFor { count.text.toString() == "3" }
    }
}
