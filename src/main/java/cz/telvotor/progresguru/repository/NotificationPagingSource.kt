/*
 * Feeds a Paging list with notifications fetched page by page from the backend, using page numbers
 * that start at 1 as keys. A non-empty page points to the next page and an empty one ends the
 * list. Network and HTTP failures become error results. No page points back, so the list only
 * grows forward.
 */
package cz.telvotor.progresguru.repository

import androidx.paging.PagingSource
import androidx.paging.PagingState

import cz.telvotor.progresguru.api.endpoints.NotificationApi
import cz.telvotor.progresguru.model.FbNotificationList
import cz.telvotor.progresguru.model.NotificationData

import java.io.IOException

import retrofit2.HttpException

class NotificationPagingSource(
    val backend: NotificationApi.Endpoints,
    val limit: Int
) : PagingSource<Int, NotificationData>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, NotificationData> {
        return try {
            // A first load, or a refresh with no key, starts at page 1.
            val nextPage = params.key ?: 1
            val response = backend.getNotificationList(limit, nextPage)
            // An error status fails the load, so the list can show it and retry.
            if (!response.isSuccessful) return LoadResult.Error(HttpException(response))

            // A page with items, say page 3, offers page 4 next. So a short last page still causes
            // one more request, which returns empty and stops paging.
            if (response.body()?.data?.isNotEmpty() == true) {
                return LoadResult.Page(
                    data = response.body()?.data?.filterNotNull() ?: emptyList(),
                    prevKey = null,
                    nextKey = nextPage + 1
                )
            } else {
                return LoadResult.Page(
                    data = response.body()?.data?.filterNotNull() ?: emptyList(),
                    prevKey = null,
                    nextKey = null
                )
            }
        } catch (exception: IOException) {
            return LoadResult.Error(exception)
        } catch (exception: HttpException) {
            return LoadResult.Error(exception)
        }
    }

    /**
     * Takes the page nearest the anchor and uses its prevKey plus one or its nextKey minus one, so
     * nextKey 4 gives page 3. prevKey is always null here. On the last page both are null, and the
     * refresh restarts at page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, NotificationData>): Int? {
        return state.anchorPosition?.let { anchorPosition ->
            state.closestPageToPosition(anchorPosition)?.prevKey?.plus(1)
                ?: state.closestPageToPosition(anchorPosition)?.nextKey?.minus(1)
        }
    }

}
