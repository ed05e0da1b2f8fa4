/*
 * An IOException with an optional message, raised when an expected migration file is missing.
 */
package cz.telvotor.progresguru.features.migration

import java.io.IOException

class FileException(message: String? = null) : IOException(message)
