/*
 * Holds a hash check result: a nullable valid flag and an email.
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

data class CheckHashResponse (
    @SerializedName("valid") val valid: Boolean?,
    @SerializedName("email") val email: String?
){
}
