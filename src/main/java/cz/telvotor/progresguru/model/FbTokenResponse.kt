/*
 * Gson-mapped response whose only field is a nullable boolean under the "data" key.
 */
package cz.telvotor.progresguru.model

import com.google.gson.annotations.SerializedName

data class FbTokenResponse(
    @SerializedName("data")
    val data: Boolean?,
)
