/*
 * Gson copies the JSON "status" key into one nullable string.
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

data class CheckLoginResponse(
    @SerializedName("status")
    val status: String?
)
