/*
 * Gson-mapped group of optional string attributes nested inside a notification. Every field is
 * nullable, so any JSON key may be absent.
 */
package cz.telvotor.progresguru.model

import com.google.gson.annotations.SerializedName

data class NotificationAttributes (
    @SerializedName("target")
    val target: String?,

    @SerializedName("slug")
    val slug: String?,

    @SerializedName("text")
    val text: String?,

    @SerializedName("type")
    val type: String?,
)
