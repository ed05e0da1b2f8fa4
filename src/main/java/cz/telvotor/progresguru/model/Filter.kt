/*
 * Named toggle whose active flag starts false and, being a var, alters equality and hash.
 */
package cz.telvotor.progresguru.model

data class Filter (
    val name: String,
    var active: Boolean = false
)
