/*
 * Top-level response whose audiobook stays null when that key is absent.
 */
package cz.telvotor.progresguru.api.response.V2

import com.google.gson.annotations.SerializedName

data class BookV2DetailResponse(

	@SerializedName("audiobook")
	val audiobook: Audiobook?
)
