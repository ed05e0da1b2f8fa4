/*
 * Single-field body carrying an email, used by the forgotten-password call.
 */
package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

data class EmailRequest(@SerializedName("email") val email: String?)
