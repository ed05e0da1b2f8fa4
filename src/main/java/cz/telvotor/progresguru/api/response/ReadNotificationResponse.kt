/*
 * Gson maps the JSON "data" key onto a single Boolean flag.
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

data class ReadNotificationResponse(
    @SerializedName("data")
    val readNotificationBool: Boolean,
)
