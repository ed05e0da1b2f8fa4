/*
 * Body for the check-hash call, pairing an email with a hash.
 */
package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

data class CheckHashRequest(
    @SerializedName("email") val email: String?,
    @SerializedName("hash") val hash: String?
)
