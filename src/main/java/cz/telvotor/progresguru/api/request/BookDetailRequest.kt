/*
 * Sends book_id together with the inherited Hash field in one JSON object.
 */
package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

data class BookDetailRequest(
    @SerializedName("book_id") val bookId: Int?
): HashRequest()
