/*
 * Drives NotificationPagingSource against the shop server used in tests, loading pages by hand
 * through the page helper. The seed account has three notifications and the page size is 2, so
 * keys run 1, 2, 3 and the empty third page ends paging. getRefreshKey is then checked on a
 * PagingState built from those three pages. A second test checks that a refused request becomes a
 * LoadResult.Error instead of a thrown exception.
 */
package cz.telvotor.progresguru.repository

import androidx.paging.PagingConfig
import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
import androidx.paging.PagingState
import cz.telvotor.progresguru.api.endpoints.NotificationApi
import cz.telvotor.progresguru.model.NotificationData
import cz.telvotor.progresguru.ui.notifications.logInJana
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class NotificationPagingSourceTest {

    /**
     * A null key makes a Refresh and any other key an Append, both with load size 5. The cast
     * fails the test if the result is not a Page.
     */
    private fun NotificationPagingSource.page(key: Int?) = runBlocking {
        load(if (key == null) LoadParams.Refresh(null, 5, true) else LoadParams.Append(key, 5, true))
    } as LoadResult.Page<Int, NotificationData>

    @Test
    fun pagesGoFromOneUntilAnEmptyPage() {
        logInJana()
        // The second argument sets the page size here: three notifications split into pages of 2
        // and 1.
        val source = NotificationPagingSource(NotificationApi().client(), 2)

        val first = source.page(null)
        assertEquals(listOf(1, 2), first.data.map { it.id })
        assertNull(first.prevKey)
        assertEquals(2, first.nextKey)
        val second = source.page(2)
        assertEquals(listOf(3), second.data.map { it.id })
        assertEquals(3, second.nextKey)
        val third = source.page(3)
        assertEquals(emptyList<NotificationData>(), third.data)
        assertNull(third.nextKey)

        // A reload starts at the page before the next key of the page around the anchor.
        val state = PagingState(listOf(first, second, third), 2, PagingConfig(5), 0)
        // Anchor position 2 falls on the second page, because items 0 and 1 make up the first.
        // That page's next key 3, minus one, gives 2.
        assertEquals(2, source.getRefreshKey(state))
    }

    @Test
    fun refusedRequestFailsTheLoad() {
        // Nobody is logged in, so the server refuses the list.
        val result = runBlocking { NotificationPagingSource(NotificationApi().client(), 10).load(LoadParams.Refresh(null, 5, true)) }

        // The 401 reaches the caller as the HttpException inside the Error result, with its status
        // code intact.
        assertEquals(401, ((result as LoadResult.Error).throwable as HttpException).code())
    }
}
