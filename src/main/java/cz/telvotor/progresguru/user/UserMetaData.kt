/*
 * Flags that UserManager persists as one JSON preference entry.
 */
package cz.telvotor.progresguru.user

data class UserMetaData (
    val canEanToIdMigrate: Boolean,
)
