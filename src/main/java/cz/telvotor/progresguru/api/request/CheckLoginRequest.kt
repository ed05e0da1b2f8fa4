/*
 * Body for the login check call, pairing an email with a device_id.
 */
package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

data class CheckLoginRequest(
    @SerializedName("email") val email: String?,
    @SerializedName("device_id") val deviceId: String?
)
