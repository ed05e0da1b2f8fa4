/*
 * Gson-mapped wrapper that exposes the JSON "data" object as a NotificationData notification.
 */
package cz.telvotor.progresguru.model

import com.google.gson.annotations.SerializedName

data class NotificationDetailResponse(
    @SerializedName("data")
    val notification: NotificationData
)
