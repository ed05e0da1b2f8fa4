/*
 * Carries one book entry that Gson decodes from JSON, with each property bound to its key.
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var, so a missing key leaves it null and a value can be reassigned
 * after decoding.
 */
data class BookData(
    @SerializedName("id") var id: String?,
    @SerializedName("ean") var ean: String?,
    @SerializedName("author") var author: String?,
    @SerializedName("zip_url") var zipUrl: String?,
    @SerializedName("name") var name: String?,
    @SerializedName("image") var image: String?,
    @SerializedName("description") var description: String?,
    @SerializedName("size") var size: String?,
    @SerializedName("order") var order: String?,
    @SerializedName("slug") var slug: String?
)
