/*
 * Gson fills the nullable status and url strings from matching JSON keys.
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

data class GoPayResponse(
    @SerializedName("status")
    val status: String?,
    @SerializedName("url")
    val url : String?
)
