/*
 * An IOException with an optional message, raised when bookmark migration fails.
 */
package cz.telvotor.progresguru.features.migration

import java.io.IOException

class BookMarkException(message: String? = null) : IOException(message)
