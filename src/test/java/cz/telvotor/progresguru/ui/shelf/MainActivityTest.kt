/*
 * Robolectric tests of the shelf, MainActivity, built on the ShelfTestSupport helpers. They log
 * in, store downloaded books in Room and on disk, open the shelf, and wait until its RecyclerView
 * holds the expected count and the loading view is gone. Through the toolbar menu, the row popups,
 * the floating button, the pull-to-refresh gesture and the notification broadcast, they check what
 * the shelf changes. That covers the saved display mode, deleted books and their files, the last
 * played book, books fetched from ShopServer and the unread badge. The AudioConnection view model,
 * taken from ViewModelFactory for the activity, is where tests set and read the playing book and
 * the playback state.
 */
package cz.telvotor.progresguru.ui.shelf

import android.content.Intent
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.features.playing.AudioConnection
import cz.telvotor.progresguru.model.DisplayMode
import cz.telvotor.progresguru.ui.shelf.detail.BookActivity
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.viewModels.ViewModelFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shop.ShopNotification
import shop.ShopServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun openShelf(books: Int): MainActivity {
        val shelf = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both conditions are needed: the count can already match while loading goes on, for
        // example zero books before the fetch ends.
        waitUntil { shelf.recycler.adapter!!.itemCount == books && shelf.findViewById<View>(R.id.loading).visibility == View.GONE }
        return shelf
    }

    private val MainActivity.recycler get() = findViewById<RecyclerView>(R.id.recycler_view)

    private val MainActivity.menu get() = findViewById<Toolbar>(R.id.toolbar).menu

    @Test
    fun layoutToggleIsSavedAndKeptAfterRestart() {
        logIn()
        storeDownloadedBook(1001, "Stín nad Vltavou", "stin-nad-vltavou")
        val shelf = openShelf(1)
        assertFalse(shelf.recycler.layoutManager is GridLayoutManager)

        shelf.menu.performIdentifierAction(R.id.action_change_layout, 0)
        // The test takes a first row without a progress view as the grid layout being in place.
        waitUntil { shelf.recycler.getChildAt(0)?.let { it.findViewById<View>(R.id.progress) == null } == true }
        assertTrue(shelf.recycler.layoutManager is GridLayoutManager)
        assertEquals(DisplayMode.GRID, UserManager.settings?.displayMode)

        // A restart reads the saved settings again.
        UserManager.settings = null
        UserManager.init(app)
        assertTrue(openShelf(1).recycler.layoutManager is GridLayoutManager)
    }

    @Test
    fun popupMenuDeletesPlayedBook() {
        logIn()
        val played = storeDownloadedBook(1001, "Stín nad Vltavou", "stin-nad-vltavou", bookmark = true)
        // A book the shop no longer lists for this account, whose name comes first.
        storeDownloadedBook(1004, "Český les", "cesky-les")
        // With the book marked as last played, deleting it must also clear lastPlayedBook and hide
        // the current-book menu item.
        UserManager.settings?.lastPlayedBook = 1001
        val shelf = openShelf(2)
        val adapter = shelf.recycler.adapter as ShelfAdapter
        assertEquals(listOf("Český les", "Stín nad Vltavou"), adapter.books.map { it.book.name })
        // The player's book is set to the one being deleted, so deletion meets a book that
        // AudioConnection holds.
        ViewModelProvider(shelf, ViewModelFactory.get())[AudioConnection::class.java].book.value = played

        // Row 1 is "Stín nad Vltavou" by the sorted names above; position 1 of its popup list is
        // the item clicked, which the assertions below show deletes it.
        shelf.recycler.getChildAt(1).findViewById<View>(R.id.editBook).performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView as ListView
        menu.performItemClick(null, 1, 1)
        waitUntil { adapter.itemCount == 1 }

        assertEquals("Český les", adapter.books.single().book.name)
        // The folder remains but is empty; list() on a missing folder gives null and would fail
        // this comparison.
        assertEquals(emptyList<String>(), File(app.filesDir, "books/stin-nad-vltavou").list()?.toList())
        // The book row itself stays in Room; only its chapters and bookmark are gone.
        val deleted = runBlocking { BooksManager.getBook(1001) }
        assertTrue(deleted.chapters.isEmpty())
        assertNull(deleted.bookmark)
        assertNull(UserManager.settings?.lastPlayedBook)
        assertFalse(shelf.menu.findItem(R.id.action_current).isVisible)
    }

    @Test
    fun lastPlayedBookOpensFromMenuAndPlaysFromButton() {
        logIn()
        val fresh = openShelf(0)
        // With no last played book the floating button stays hidden.
        assertEquals(View.GONE, fresh.findViewById<View>(R.id.fab).visibility)
        storeDownloadedBook(1001, "Stín nad Vltavou", "stin-nad-vltavou")
        UserManager.settings?.lastPlayedBook = 1001

        val shelf = openShelf(1)
        assertTrue(shelf.menu.findItem(R.id.action_current).isVisible)
        shelf.menu.performIdentifierAction(R.id.action_current, 0)
        val opened = shadowOf(shelf).nextStartedActivity
        assertEquals(BookActivity::class.java.name, opened.component?.className)
        // The id travels as a Long extra; -1 is returned only if the extra is absent.
        assertEquals(1001L, opened.getLongExtra("id", -1))

        val fab = shelf.findViewById<View>(R.id.fab)
        assertEquals(View.VISIBLE, fab.visibility)
        val audioConnection = ViewModelProvider(shelf, ViewModelFactory.get())[AudioConnection::class.java]
        // Clicking before transport controls exist would have nowhere to send play, so the test
        // waits for the media connection first.
        waitUntil { audioConnection.transportControls.value != null }
        val states = mutableListOf<Int?>()
        // Every state is recorded because PLAYING may be passed before the wait checks; the list
        // keeps it anyway.
        audioConnection.playbackState.observe(shelf) { states += it?.state }
        fab.performClick()
        waitUntil { PlaybackStateCompat.STATE_PLAYING in states }
        assertEquals(1001L, audioConnection.book.value?.book?.ean)
    }

    @Test
    fun emptyShelfOpensLibraryAndPullRefreshesFromShop() {
        logIn()
        val shelf = openShelf(0)
        assertEquals(app.getString(R.string.no_books_downloaded), shelf.findViewById<TextView>(R.id.info_text).text)
        shelf.findViewById<View>(R.id.info_button).performClick()
        assertEquals(LibraryActivity::class.java.name, shadowOf(shelf).nextStartedActivity.component?.className)

        // The shop now holds a third book; pulling the list down fetches it.
        ShopServer.user("jana@example.cz")!!.books.add(1003)
        val swipe = shelf.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        val time = SystemClock.uptimeMillis()
        // A synthetic drag at x 100, all with one timestamp: down at y 10, moves to 20 and 600, up
        // at 600; the 590-pixel pull is what starts the refresh.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)
            .forEach { (action, y) -> swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0)) }
        assertTrue(swipe.isRefreshing)
        // The spinner's animation ends in the layout's listener (no frames are drawn here).
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { it.get(swipe) as SwipeRefreshLayout.OnRefreshListener }.onRefresh()
        // Waits until the refresh has stored book 1003 in Room, then until the spinner is cleared.
        waitUntil { runBlocking { BooksManager.getAll<Book>() }.any { it.ean == 1003L } }
        waitUntil { !swipe.isRefreshing }
    }

    @Test
    fun badgeShowsUnreadCount() {
        logIn()
        val shelf = openShelf(0)
        val badge = shelf.findViewById<View>(R.id.circle_notification_count)
        val count = shelf.findViewById<TextView>(R.id.notification_count)
        val notifications = ShopServer.user("jana@example.cz")!!.notifications

        // The seed account has two unread notifications.
        listOf(2 to "2", 9 to "9+", 8 to "8", 1 to "1", 0 to null).forEach { (unread, shown) ->
            notifications.clear()
            repeat(unread) { notifications += ShopNotification().apply { id = it + 1; title = "Zpráva" } }
            app.sendBroadcast(Intent("newNotification"))
            waitUntil {
                if (shown == null) badge.visibility == View.GONE
                else badge.visibility == View.VISIBLE && count.text.toString() == shown
            }
        }
    }
}
