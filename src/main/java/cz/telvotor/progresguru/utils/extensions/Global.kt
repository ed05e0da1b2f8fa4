/*
 * Collection helpers: a Long sum that counts null results as zero, and one that runs a block per
 * vararg.
 */
package cz.telvotor.progresguru.utils.extensions

inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long?): Long {
    var sum = 0L
    for (element in this) {
        sum += (selector(element) ?: 0L)
    }
    return sum
}

inline fun <T> multiple(vararg params: T, block: (T) -> Unit) {
    for (item in params) {
        block(item)
    }
}
