/*
 * Carries the ids to delete as one JSON array, such as [3, 7].
 */
package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class DeleteNotificationRequest(
    @SerializedName("ids") val notificationId: ArrayList<Int>
)
