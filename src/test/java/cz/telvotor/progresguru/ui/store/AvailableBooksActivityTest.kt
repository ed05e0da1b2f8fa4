/*
 * Robolectric tests of AvailableBooksActivity, the store list served by ShopServer. They open the
 * screen, wait for the books RecyclerView and the category row, then click categories, type in the
 * search box and press back. Results are read from the adapter's currentList or from the laid-out
 * rows. Opening a book starts StoreDetailActivity with its slug, URL and image URL. Further tests
 * bind a holder to a book without a cover, make the load fail through ShopServer.unavailable, and
 * call the searchContains infix directly.
 */
package cz.telvotor.progresguru.ui.store

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.response.AvailableBook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shop.ShopServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AvailableBooksActivityTest {

    // Lets the main looper run (answers of the stand-in, list diffs, layout) until the condition holds.
    private fun waitFor(condition: () -> Boolean) {
        // Unlike waitUntil, this checks first and then sleeps and moves the main looper's clock by
        // 20 ms, so delayed posts also run.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Only laid-out children are counted, so the expected lists assume every row is on screen.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    private fun View.title() = findViewById<TextView>(R.id.title).text.toString()

    @Test
    fun listsSortedFiltersByCategorySearchesAndOpensDetail() {
        val activity = Robolectric.buildActivity(AvailableBooksActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        val filters = activity.findViewById<RecyclerView>(R.id.filters)
        val count = activity.findViewById<TextView>(R.id.availableBookNumber)
        val search = activity.findViewById<EditText>(R.id.search)
        val back = activity.findViewById<ImageButton>(R.id.back)
        // currentList is the list last submitted to the adapter, which can be ahead of the rows
        // laid out.
        fun shown() = activity.bookAdapter.currentList.map { it.name }

        // Sorted by the collator: "Český" between "B" and "S".
        val all = listOf("Balíček Naučné", "Český les", "Stín nad Vltavou", "Tři zlaté vlasy", "Vesmír za hodinu")
        waitFor { list.rows().map { it.title() } == all }
        assertEquals("Počet knih: 5", count.text.toString())
        assertEquals(listOf("Vše", "Detektivky", "Pohádky", "Naučné"), filters.rows().map { it.title() })
        // Each row's cover gets its image: the set's composed covers and the single books' cover.
        waitFor { list.rows().all { it.findViewById<BookCoverView>(R.id.cover).drawable != null } }

        // The click goes to the title view inside the category row.
        filters.rows().first { it.title() == "Naučné" }.findViewById<View>(R.id.title).performClick()
        waitFor { shown() == listOf("Balíček Naučné", "Český les", "Vesmír za hodinu") }
        assertEquals("Počet knih: 3", count.text.toString())

        // "CESKY" matches "Český les" because search ignores case and accents; while searching,
        // the categories are hidden and back shows the close icon.
        search.setText("CESKY")
        waitFor { shown() == listOf("Český les") }
        assertEquals(View.GONE, filters.visibility)
        assertEquals(R.drawable.ic_close, shadowOf(back.drawable).createdFromResId)

        // Back clears the search first, then leaves.
        back.performClick()
        waitFor { shown() == all }
        assertEquals("", search.text.toString())
        assertEquals(View.VISIBLE, filters.visibility)
        assertFalse(activity.isFinishing)

        list.rows().first { it.title() == "Český les" }.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(StoreDetailActivity::class.java.name, detail.component?.className)
        assertEquals("cesky-les", detail.getStringExtra("slug"))
        assertTrue(detail.getStringExtra("url")!!.endsWith("/audiokniha/cesky-les"))
        assertNotNull(detail.getStringExtra("imageUrl"))

        // With the search already cleared, back now finishes the activity.
        back.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun categoryAfterAClearedSearchShowsItsBooks() {
        val activity = Robolectric.buildActivity(AvailableBooksActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        val filters = activity.findViewById<RecyclerView>(R.id.filters)
        waitFor { list.rows().size == 5 }

        activity.findViewById<EditText>(R.id.search).setText("vesmir")
        waitFor { list.rows().map { it.title() } == listOf("Vesmír za hodinu") }
        activity.findViewById<ImageButton>(R.id.back).performClick()
        waitFor { list.rows().size == 5 && filters.visibility == View.VISIBLE }
        // After a search cleared by back, the category must filter the whole list, so "Pohádky"
        // leaves only "Tři zlaté vlasy".
        filters.rows().first { it.title() == "Pohádky" }.findViewById<View>(R.id.title).performClick()

        waitFor { list.rows().map { it.title() } == listOf("Tři zlaté vlasy") }
    }

    @Test
    fun rowWithoutCoverDropsTheRecycledOne() {
        val activity = Robolectric.buildActivity(AvailableBooksActivity::class.java).setup().get()
        // A holder made straight from the adapter gets a red drawable, standing for a cover left
        // over from an earlier row.
        val holder = activity.bookAdapter.onCreateViewHolder(activity.findViewById(R.id.list), 0)
        holder.cover.setImageDrawable(ColorDrawable(Color.RED))

        // Binding a book whose image is null must clear that leftover cover.
        holder.onBind(AvailableBook("9", "Bez obálky", null, null, null, "bez-obalky", null, null))
        assertNull(holder.cover.drawable)
    }

    @Test
    fun loadErrorClosesWithToast() {
        // Set before the activity is built, so its first load fails.
        ShopServer.unavailable = true
        val activity = Robolectric.buildActivity(AvailableBooksActivity::class.java).setup().get()

        waitFor { activity.isFinishing }
        assertEquals("Nelze načíst knihy", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchContainsIgnoresCaseAndAccents() {
        // The activity is only built, not set up, since searchContains needs no layout; null on
        // either side gives false, and a query longer than the name never matches.
        with(Robolectric.buildActivity(AvailableBooksActivity::class.java).get()) {
            assertTrue("Tři zlaté vlasy" searchContains "ZLATE")
            assertTrue("Stín nad Vltavou" searchContains "stin nad")
            assertTrue("cesky les" searchContains "Český")
            assertFalse("Vesmír za hodinu" searchContains "vesmírem")
            assertFalse(null searchContains "les")
            assertFalse("Český les" searchContains null)
        }
    }
}
