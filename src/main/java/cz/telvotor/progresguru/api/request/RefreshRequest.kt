package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

/**
 * The body of AuthApi.refresh. A null refreshToken is left out of the JSON.
 */
data class RefreshRequest(
    @SerializedName("refresh_token") val refreshToken: String?
)
