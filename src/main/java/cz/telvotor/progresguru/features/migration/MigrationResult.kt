/*
 * Outcome of one migration step: a success carrying any value, or an error carrying its throwable.
 */
package cz.telvotor.progresguru.features.migration

sealed class MigrationResult {
    class Success<R>(val data: R) : MigrationResult()

    class Error(val throwable: Throwable) : MigrationResult()
}
