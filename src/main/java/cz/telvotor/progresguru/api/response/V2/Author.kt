/*
 * Holds one entry from an audiobook's authors list, with every field nullable.
 */
package cz.telvotor.progresguru.api.response.V2

import com.google.gson.annotations.SerializedName

data class Author(

	@SerializedName("forename")
	val forename: String?,

	@SerializedName("id")
	val id: Int?,

	@SerializedName("slug")
	val slug: String?,

	@SerializedName("surname")
	val surname: String?
)
