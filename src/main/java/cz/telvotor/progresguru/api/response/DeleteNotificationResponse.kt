/*
 * Gson maps the JSON "data" key onto a single Boolean field.
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

data class DeleteNotificationResponse(
    @SerializedName("data")
    val deleteNotificationBool: Boolean,
)
