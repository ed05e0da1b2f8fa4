/*
 * Emptiness checks for any RecyclerView adapter, based only on its itemCount.
 */
package cz.telvotor.progresguru.utils.extensions

import androidx.recyclerview.widget.RecyclerView

inline val RecyclerView.Adapter<*>.isEmpty: Boolean
    get() = itemCount == 0

inline val RecyclerView.Adapter<*>.isNotEmpty: Boolean
    get() = itemCount > 0
