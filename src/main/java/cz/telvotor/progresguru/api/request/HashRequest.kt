/*
 * Hash defaults to the current user's hash, read when each instance is built, or null when there
 * is no user.
 */
package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

import cz.telvotor.progresguru.user.UserManager

open class HashRequest(
    @SerializedName("Hash")
    val hash: String? = UserManager.user?.hash
)
