/*
 * Gson fills access and refresh token strings from snake_case JSON keys; both default to null.
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token")
    var accessToken: String? = null,
    @SerializedName("refresh_token")
    var refreshToken: String? = null
)
