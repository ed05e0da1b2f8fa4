/*
 * Thrown for non-entity values; the message names the value's class, or null.
 */
package cz.telvotor.progresguru.database

class RoomEntityException(item: Any?) : IllegalStateException(
    "class is not database entity, ${item?.let { it::class.simpleName }}"
)
