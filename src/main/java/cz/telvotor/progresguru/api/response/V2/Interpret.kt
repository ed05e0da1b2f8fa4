package cz.telvotor.progresguru.api.response.V2

import com.google.gson.annotations.SerializedName

/**
 * A reader of the audiobook. Either name is null when the JSON omits its key.
 */
data class Interpret(

	@SerializedName("forename")
	val forename: String?,

	@SerializedName("surname")
	val surname: String?
)
