/*
 * Makes a linear RecyclerView layout report a fixed extra layout space, so items beyond the
 * visible area are laid out ahead.
 */
package cz.telvotor.progresguru.ui.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PreCachingLinearLayoutManager(context: Context, orientation: Int = RecyclerView.VERTICAL, isReversed: Boolean = false, private val extraSize: Int) : LinearLayoutManager(context, orientation, isReversed) {

	override fun getExtraLayoutSpace(state: RecyclerView.State?): Int = extraSize
}
