/*
 * Exposes a paged stream of notifications from the notification API. It also sends read-all and
 * delete-all requests through the same client. Pager builds a new paging source on each refresh.
 */
package cz.telvotor.progresguru.viewModels

import androidx.lifecycle.AndroidViewModel
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData

import cz.telvotor.api.call
import cz.telvotor.progresguru.api.endpoints.NotificationApi
import cz.telvotor.progresguru.api.request.DeleteNotificationRequest
import cz.telvotor.progresguru.api.request.ReadNotificationRequest
import cz.telvotor.progresguru.model.NotificationData
import cz.telvotor.progresguru.repository.NotificationPagingSource
import cz.telvotor.progresguru.utils.ProgressGuru

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class NotificationViewModel(app: ProgressGuru) : AndroidViewModel(app) {

    private val notificationApi = NotificationApi().client()
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Placeholders are enabled, so the list can reserve slots for items that are not yet loaded,
     * with pages requested five items at a time.
     */
    private val flow = Pager(
        PagingConfig(pageSize = 5, enablePlaceholders = true),
        pagingSourceFactory = { NotificationPagingSource(notificationApi,10) }
    ).flow

    fun getFlow(): Flow<PagingData<NotificationData>> = flow

    fun updateNotifications() {
        // The read-all request runs on the IO dispatcher. In contrast, deleteAll runs on whichever
        // thread calls it.
        scope.launch {
            call(notificationApi.readAll(ReadNotificationRequest(arrayListOf()))) { }
        }
    }

    fun getCount() {
        notificationApi.getCount()
    }

    fun deleteAll() {
        call(notificationApi.deleteAll(DeleteNotificationRequest(arrayListOf()))) { }
    }
}
