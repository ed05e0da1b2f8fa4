/*
 * Gson-mapped wrapper holding a nullable integer read from the JSON "data" key.
 */
package cz.telvotor.progresguru.model

import com.google.gson.annotations.SerializedName

data class FbNotificationCount(
    @SerializedName("data")
    val data: Int?,
)
