/*
 * Keeps one shared, always empty SparseArray whose mutating overrides all throw
 * UnsupportedOperationException, handed out through instance() or the top-level
 * emptySparseArray(). Reads are not overridden, so they answer as on any empty SparseArray.
 */
package cz.telvotor.progresguru.features.migration.old.utils.ext

import android.util.SparseArray

/**
 * Immutable, always empty [SparseArray]; every modifying call throws [UnsupportedOperationException].
 */
class EmptySparseArray<E> private constructor() : SparseArray<E>() {

    companion object {
        /**
         * Created once with element type Any; the private constructor stops any other instance
         * from being made.
         */
        private val INSTANCE = EmptySparseArray<Any>()

        @Suppress("UNCHECKED_CAST")
        fun <E> instance(): EmptySparseArray<E> {
            // The cast is unchecked, so every caller gets this same object whatever E it asks for.
            return INSTANCE as EmptySparseArray<E>
        }
    }

    override fun setValueAt(index: Int, value: E) {
        throw UnsupportedOperationException()
    }

    override fun removeAt(index: Int) {
        throw UnsupportedOperationException()
    }

    override fun remove(key: Int) {
        throw UnsupportedOperationException()
    }

    override fun put(key: Int, value: E) {
        throw UnsupportedOperationException()
    }

    override fun removeAtRange(index: Int, size: Int) {
        throw UnsupportedOperationException()
    }

    override fun append(key: Int, value: E) {
        throw UnsupportedOperationException()
    }

    override fun delete(key: Int) {
        throw UnsupportedOperationException()
    }

    override fun clear() {
        throw UnsupportedOperationException()
    }
}

/**
 * Returns the shared instance each time, never a new array.
 */
fun <E> emptySparseArray(): EmptySparseArray<E> {
    return EmptySparseArray.instance()
}
