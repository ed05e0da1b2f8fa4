/*
 * Replaces the content of an ArrayList in place, for code that keeps a reference to that list.
 */
package cz.telvotor.uiutils

/**
 * Replaces the whole content with items, keeping this list object.
 */
fun <T> ArrayList<T>.update(items: List<T>) {
    clear()
    addAll(items)
}
