package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

/**
 * The body of AuthApi.login. device is the string from LoginActivity.getDeviceString().
 */
data class LoginRequest(
    @SerializedName("email") val email: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("device") val device: String?
)
