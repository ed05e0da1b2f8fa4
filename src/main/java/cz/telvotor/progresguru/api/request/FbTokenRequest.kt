/*
 * Both fields default to null, so FbTokenRequest() is valid; it is posted by checkFbToken.
 */
package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

data class FbTokenRequest(
    @SerializedName("firebase_token")
    val firebaseToken: String? = null,

    @SerializedName("platform")
    val platform: String? = null
)
