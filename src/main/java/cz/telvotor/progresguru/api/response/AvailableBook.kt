package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

/**
 * One row of the store list. Every field is nullable, so absent keys stay null; rows are told
 * apart by id and compared by equals in BooksAdapter.BookDiff.
 */
data class AvailableBook(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("content") val content: String?,
    @SerializedName("category") val category: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("slug") val slug: String?,
    @SerializedName("set_books") val setBooks: List<String?>?,
    @SerializedName("buy_url") val buyUrl: String?
)
