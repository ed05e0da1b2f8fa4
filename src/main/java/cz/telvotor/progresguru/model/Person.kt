/*
 * Gson-mapped person whose id, names and slug are all nullable. fullname joins whichever names
 * exist with one space, so "Ann" and "Lee" give "Ann Lee".
 */
package cz.telvotor.progresguru.model

import com.google.gson.annotations.SerializedName

data class Person(
    @SerializedName("id")
    val id: Int?,

    @SerializedName("forename")
    val forename: String?,

    @SerializedName("surname")
    val surname: String?,

    @SerializedName("slug")
    val slug: String?,
)

{
    /**
     * A null forename or surname is left out.
     */
    val fullname : String
        get() = listOfNotNull(forename, surname).joinToString(" ")
}
