/*
 * Gson-mapped response pairing a nullable count with a nullable list of NotificationData entries.
 */
package cz.telvotor.progresguru.model

import com.google.gson.annotations.SerializedName

data class FbNotificationList(
    @SerializedName("count")
    val count: Int?,

    @SerializedName("data")
    val data: List<NotificationData>?,
)
