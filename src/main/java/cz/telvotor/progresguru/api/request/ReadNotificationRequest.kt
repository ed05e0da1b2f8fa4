package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * ids is serialized as the JSON array "ids"; NotificationViewModel.readAll sends an empty list.
 */
data class ReadNotificationRequest(
    @SerializedName("ids") val ids: ArrayList<Int>
)
