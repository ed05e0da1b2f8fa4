/*
 * Lets a screen fill a RecyclerView without writing an adapter class: setSimpleAdapter wraps the
 * items, the layout id and two lambdas in a private adapter with a single view type. For each new
 * view holder the adapter inflates the layout, runs holder on the view once and keeps the result
 * in the holder. On each bind it runs bind on that kept result with the item and its position.
 */
package cz.telvotor.uiutils.views.simplelist

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that makes its own adapter for a plain list of items; the layout manager is
 * still set by the caller.
 */
class SimpleRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    /**
     * Shows items, each in a view inflated from layoutId. holder runs once for each inflated view
     * and returns what bind needs of it (for example the child views); bind runs with that as
     * receiver for the item at each position. The list is read, not copied, so after changing it
     * the caller notifies the adapter.
     */
    fun <T, H> setSimpleAdapter(
        items: List<T>,
        layoutId: Int,
        holder: View.() -> H,
        bind: H.(T, Int) -> Unit
    ) {
        adapter = SimpleAdapter(items, layoutId, holder, bind)
    }

    private class SimpleViewHolder<H>(itemView: View, val holder: H) : RecyclerView.ViewHolder(itemView)

    private class SimpleAdapter<T, H>(
        private val items: List<T>,
        private val layoutId: Int,
        private val holder: View.() -> H,
        private val bind: H.(T, Int) -> Unit
    ) : RecyclerView.Adapter<SimpleViewHolder<H>>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder<H> {
            // attachToRoot is false because RecyclerView attaches the view itself; the parent is
            // still passed so the layout's own layout params are applied.
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            // holder runs only here and not on bind, so lookups such as findViewById happen once
            // per created view, not once per shown item.
            return SimpleViewHolder(view, view.holder())
        }

        override fun onBindViewHolder(viewHolder: SimpleViewHolder<H>, position: Int) {
            viewHolder.holder.bind(items[position], position)
        }

        override fun getItemCount() = items.size
    }
}
