/*
 * Three compile-time string constants named account, shelf and store.
 */
package cz.telvotor.progresguru.constants

object Tag {
    const val ACCOUNT = "account"
    const val SHELF = "shelf"
    const val STORE = "store"
}
