/*
 * Gson-mapped notification record in which every field is nullable. The snake_case keys read_at
 * and created_at map to Long properties, and attributes nests a NotificationAttributes object.
 */
package cz.telvotor.progresguru.model

import com.google.gson.annotations.SerializedName

data class NotificationData (
    @SerializedName("content")
    val content: String?,

    @SerializedName("id")
    val id: Int?,

    @SerializedName("image")
    val image: String?,

    @SerializedName("read_at")
    val readAt: Long?,

    @SerializedName("created_at")
    val createdAt: Long?,

    @SerializedName("title")
    val title: String?,

    @SerializedName("attributes")
    val attributes: NotificationAttributes?,
)
