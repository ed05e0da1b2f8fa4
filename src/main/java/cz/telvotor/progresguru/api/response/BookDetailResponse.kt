/*
 * Wraps the single audiobook detail found under the JSON key "audiobook".
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

data class BookDetailResponse (
    @SerializedName("audiobook") val audioBook: AvailableBookDetail
)
