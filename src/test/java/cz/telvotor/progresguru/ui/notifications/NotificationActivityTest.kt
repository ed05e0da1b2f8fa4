/*
 * Tests NotificationActivity's list for the seed account: row texts, date format and background
 * tint, opening a detail screen, reading all and deleting all. open starts the screen and waits
 * until the RecyclerView shows the expected number of rows. Small extensions read a row's texts
 * and background colour. Changes made through the buttons are checked first on the shop server's
 * record and then on the redrawn rows.
 */
package cz.telvotor.progresguru.ui.notifications

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.ui.notifications.detail.NotificationDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shop.ShopServer

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {

    /**
     * Unread rows have this background colour; read rows are white.
     */
    private val tinted = Color.parseColor("#FFF1E3")

    private fun open(rows: Int): NotificationActivity {
        val screen = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        // Waits on the number of rows, so a list that loads fewer rows than expected times out in
        // waitFor.
        waitFor { screen.list.childCount == rows }
        return screen
    }

    private val NotificationActivity.list get() = findViewById<RecyclerView>(R.id.notificationRecycler)

    private fun NotificationActivity.row(position: Int) = list.getChildAt(position)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Throws if a row's background is not a plain ColorDrawable.
     */
    private val View.color get() = (background as ColorDrawable).color

    @Test
    fun listShowsNotificationsAndRowOpensDetail() {
        logInJana()
        val screen = open(3)

        // Newest first; the two unread ones are tinted, the read one is white.
        val first = screen.row(0)
        assertEquals("Nová audiokniha", first.text(R.id.notName))
        assertEquals("Poslechněte si Vesmír za hodinu.", first.text(R.id.notDescription))
        // Only the format is checked: a one- or two-digit day, a fixed month and year, and a
        // two-digit hour and minute.
        assertTrue(first.text(R.id.notDate).matches(Regex("\\d{1,2}\\. 06\\. 2024 \\d{2}:\\d{2}")))
        assertEquals(tinted, first.color)
        assertEquals(tinted, screen.row(1).color)
        assertEquals("Vítejte", screen.row(2).text(R.id.notName))
        assertEquals(Color.WHITE, screen.row(2).color)

        screen.row(1).performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(NotificationDetailActivity::class.java.name, detail.component?.className)
        // The detail screen gets the notification's id as an int extra, here 2 for the second row.
        assertEquals(2, detail.getIntExtra("id", -1))
    }

    @Test
    fun readAllMarksThemReadAndReloads() {
        logInJana()
        val screen = open(3)
        // Two of the three notifications start unread.
        waitFor { screen.unreadNotifications == 2 }

        screen.findViewById<View>(R.id.readAllBtn).performClick()
        // The server reads them first, then the list loads again.
        val notifications = ShopServer.user(JANA)!!.notifications
        val end = System.currentTimeMillis() + 10_000
        // Polls the server's own list with plain sleeps, because the server changes without the
        // looper running. After 10 seconds it gives up, and the next wait then fails.
        while (notifications.any { it.readAt == null } && System.currentTimeMillis() < end) Thread.sleep(20)
        // row(it) may be null while the list rebuilds, which just keeps the wait going.
        waitFor { (0..2).all { screen.row(it)?.color == Color.WHITE } }
    }

    @Test
    fun deleteAllDeletesToastsAndCloses() {
        logInJana()
        val screen = open(3)

        screen.findViewById<View>(R.id.deleteAllBtn).performClick()
        // The toast and the finish happen at once on the click; the server's deletion is waited
        // for afterwards.
        assertEquals("Smazáno vše", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        waitFor { ShopServer.user(JANA)!!.notifications.isEmpty() }
    }
}
