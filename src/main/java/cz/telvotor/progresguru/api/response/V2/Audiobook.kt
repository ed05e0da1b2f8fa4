/*
 * Holds one audiobook record as parsed by Gson; BookV2DetailResponse carries it under the
 * "audiobook" key. Each @SerializedName maps a snake_case JSON key onto a camelCase property.
 * Nested objects and lists, such as authors, are filled with their own response classes.
 */
package cz.telvotor.progresguru.api.response.V2

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, because a key that is missing or null in the JSON leaves null here,
 * so callers must null-check before use. Chapters is typed List<Any>, so Gson fills it with
 * generic values such as maps and doubles.
 */
data class Audiobook(

	@SerializedName("authors")
	val authors: List<Author>?,

	@SerializedName("categories")
	val categories: List<Category>?,

	@SerializedName("chapters")
	val chapters: List<Any>?,

	@SerializedName("description")
	val description: String?,

	@SerializedName("description_book")
	val descriptionBook: String?,

	@SerializedName("example")
	val example: Example?,

	@SerializedName("example_long")
	val exampleLong: ExampleLong?,

	@SerializedName("format")
	val format: String?,

	@SerializedName("has_bought")
	val hasBought: Boolean?,

	@SerializedName("htmldescription")
	val htmldescription: String?,

	@SerializedName("htmldescription_book")
	val htmldescriptionBook: String?,

	@SerializedName("id")
	val id: Int?,

	@SerializedName("image")
	val image: String?,

	@SerializedName("interprets")
	val interprets: List<Interpret>?,

	@SerializedName("ios_product_id")
	val iosProductId: String?,

	@SerializedName("length")
	val length: Int?,

	@SerializedName("name")
	val name: String?,

	@SerializedName("name_sub")
	val nameSub: String?,

	@SerializedName("orders_with")
	val ordersWith: String?,

	@SerializedName("preparing_date")
	val preparingDate: String?,

	@SerializedName("price")
	val price: Int?,

	@SerializedName("price_discount")
	val priceDiscount: Int?,

	@SerializedName("publish_date")
	val publishDate: Int?,

	@SerializedName("publisher")
	val publisher: Publisher?,

	@SerializedName("rating")
	val rating: Double?,

	@SerializedName("rating_count")
	val ratingCount: Int?,

	@SerializedName("reviewed")
	val reviewed: Boolean?,

	@SerializedName("reviews")
	val reviews: List<Review>?,

	@SerializedName("set_books")
	val setBooks: List<String>?,

	@SerializedName("set_books_ids")
	val setBooksIds: List<String>?,

	@SerializedName("size")
	val size: Int?,

	@SerializedName("slug")
	val slug: String?,

	@SerializedName("tags")
	val tags: Tags?
)
