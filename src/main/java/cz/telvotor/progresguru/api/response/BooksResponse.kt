/*
 * Wraps the AvailableBook entries found under the JSON key "audiobooks".
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

data class BooksResponse (
    @SerializedName("audiobooks") val books: ArrayList<AvailableBook>
)
