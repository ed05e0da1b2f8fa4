/*
 * Groups the Firebase token and notification calls as a Retrofit interface handed to BaseClient.
 * Every call except the list returns a Call that must be executed or enqueued. The list is a
 * suspend function, so it must be called from a coroutine and returns the Response directly. The
 * notification paths share the v1/notifications prefix: readAll sends PUT to it and deleteAll
 * posts ids to its delete subpath.
 */
package cz.telvotor.progresguru.api.endpoints

import cz.telvotor.progresguru.api.BaseClient
import cz.telvotor.progresguru.api.request.DeleteNotificationRequest
import cz.telvotor.progresguru.api.request.FbTokenRequest
import cz.telvotor.progresguru.api.request.ReadNotificationRequest
import cz.telvotor.progresguru.api.response.DeleteNotificationResponse
import cz.telvotor.progresguru.api.response.ReadNotificationResponse
import cz.telvotor.progresguru.model.FbNotificationCount
import cz.telvotor.progresguru.model.FbNotificationList
import cz.telvotor.progresguru.model.FbTokenResponse
import cz.telvotor.progresguru.model.NotificationDetailResponse

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

class NotificationApi(
    override val endpointsClazz: Class<Endpoints> = Endpoints::class.java
) : BaseClient<NotificationApi.Endpoints>() {

    interface Endpoints {
        @POST("v1/firebase-token")
        fun checkFbToken(@Body payload: FbTokenRequest): Call<FbTokenResponse>

        /**
         * A non-2xx reply does not throw here, so check isSuccessful. For example, page 2 with
         * limit 20 is sent as ?limit=20&page=2.
         */
        @GET("v1/notifications")
        suspend fun getNotificationList(
            @Query("limit") limit: Int,
            @Query("page") page: Int
        ): Response<FbNotificationList>

        @PUT("v1/notifications")
        fun readAll(@Body payload: ReadNotificationRequest): Call<ReadNotificationResponse>

        @POST("v1/notifications/delete")
        fun deleteAll(@Body payload: DeleteNotificationRequest): Call<DeleteNotificationResponse>

        @GET("v1/notifications/count")
        fun getCount(): Call<FbNotificationCount>

        @GET("v1/notifications/{id}")
        fun getDetail(@Path("id") notification: Int): Call<NotificationDetailResponse>
    }

}
