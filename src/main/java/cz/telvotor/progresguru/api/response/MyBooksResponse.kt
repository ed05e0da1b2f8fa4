/*
 * Gson reads the JSON "audiobooks" array into a list of BookData.
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

class MyBooksResponse(
    @SerializedName("audiobooks")
    val books: ArrayList<BookData>
)
