package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

/**
 * The body of the Facebook and Google logins: token is the provider's access or id token.
 */
data class TokenRequest(
    @SerializedName("token") val token: String?,
    @SerializedName("device") val device: String?
)
