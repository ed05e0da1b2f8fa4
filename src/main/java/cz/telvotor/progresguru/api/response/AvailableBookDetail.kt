/*
 * Holds one audiobook's full detail as Gson reads it from a JSON response, with each property
 * bound to its JSON key by @SerializedName. Authors and interprets come back as lists of Person,
 * while year, price, lengths and sizes stay as strings.
 */
package cz.telvotor.progresguru.api.response

import com.google.gson.annotations.SerializedName
import cz.telvotor.progresguru.model.Person

/**
 * Several property names differ from their keys: "name" fills title, "name_sub" fills
 * descriptionShort and "authors" fills author. Every property is nullable, so a key missing from
 * the JSON leaves that property null.
 */
data class AvailableBookDetail (
    @SerializedName("ID")
    val id: String?,
    @SerializedName("GTIN")
    val gtin: String?,
    @SerializedName("name")
    val title: String?,
    @SerializedName("title_original")
    val titleOriginal: String?,
    @SerializedName("title_page")
    val titlePage: String?,
    @SerializedName("name_sub")
    val descriptionShort: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("chapters")
    val chapters: String?,
    @SerializedName("authors")
    val author: List<Person>?,
    @SerializedName("interprets")
    val interprets: List<Person>?,
    @SerializedName("reading")
    val reading: String?,
    @SerializedName("year")
    val year: String?,
    @SerializedName("format")
    val format: String?,
    @SerializedName("price")
    val price: String?,
    @SerializedName("mp3")
    val mp3: String?,
    @SerializedName("length")
    val length: String?,
    @SerializedName("length_min")
    val lengthMin: String?,
    @SerializedName("size")
    val size: String?,
    @SerializedName("size_forapp")
    val sizeForApp: String?,
    @SerializedName("launch_date")
    val launchDate: String?,
    @SerializedName("image")
    val image: String?,
    @SerializedName("set_books")
    val setBooks: List<String>?


)
