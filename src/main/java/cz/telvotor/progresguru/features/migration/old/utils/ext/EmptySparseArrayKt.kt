package cz.telvotor.progresguru.features.migration.old.utils.ext

/**
 * Returns the same shared instance on every call, and mutating it throws.
 */
fun <E> emptySparseArray(): EmptySparseArray<E> {
    return EmptySparseArray.instance()
}
