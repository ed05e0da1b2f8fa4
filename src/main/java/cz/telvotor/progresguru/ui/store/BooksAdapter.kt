/*
 * Shows store books in a RecyclerView: ListAdapter diffs each submitted list with BookDiff,
 * onCreateViewHolder inflates a row and onBindViewHolder passes the item at that position to
 * BookViewHolder.onBind. Binding fills the title and trimmed description and loads a cover through
 * BookCoverView with the activity and the adapter's shared coroutine scope. It also sets a click
 * that opens StoreDetailActivity with the book's buy URL, slug and image URL.
 */
package cz.telvotor.progresguru.ui.store

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.response.AvailableBook
import cz.telvotor.progresguru.utils.extensions.context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BooksAdapter(private val activity: Activity) :
    ListAdapter<AvailableBook, BooksAdapter.BookViewHolder>(BookDiff()) {

    /**
     * One scope created with the adapter and shared by every row; cover jobs launched in it run on
     * the main thread.
     */
    val lifecycleScope = CoroutineScope(Dispatchers.Main)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        return BookViewHolder(parent)
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val book = getItem(position)
        holder.onBind(book)
    }


    /**
     * An inner class, so binding can reach the adapter's activity and lifecycleScope; each row
     * inflates item_book_available without attaching it, because RecyclerView attaches it itself.
     */
    inner class BookViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_book_available,
                parent,
                false
            )
        ) {

        private val title: TextView = itemView.findViewById(R.id.title)
        private val description: TextView = itemView.findViewById(R.id.description)
        val cover: BookCoverView = itemView.findViewById(R.id.cover)
        private val root: View = itemView.findViewById(R.id.item_root)
        fun onBind(item: AvailableBook) {
            title.text = item.name
            description.text = item.content?.trim()
            // A book set shows the covers of its books, otherwise the single cover image is loaded
            item.setBooks
                ?.ifEmpty { null }
                ?.filterNotNull()
                ?.let { cover.load(activity, it, lifecycleScope) }
                ?: item.image?.let {
                    lifecycleScope.launch {
                        cover.load(activity, it)
                    }
                }
                // No cover at all: the recycled row drops the previous book's one.
                ?: cover.setImageDrawable(null)

            // The listener is replaced on every bind, so a recycled row opens the book it shows
            // now.
            root.setOnClickListener {
                context.startActivity(
                    Intent(context, StoreDetailActivity::class.java)
                        .putExtra("url", item.buyUrl)
                        .putExtra("slug", item.slug)
                        .putExtra("imageUrl", item.image)
                )
            }
        }
    }

    class BookDiff : DiffUtil.ItemCallback<AvailableBook>() {
        /**
         * Rows match by id, so a book whose other fields change keeps its row and is only rebound;
         * areContentsTheSame uses equals to decide that rebind.
         */
        override fun areItemsTheSame(oldItem: AvailableBook, newItem: AvailableBook): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: AvailableBook, newItem: AvailableBook): Boolean {
            return oldItem == newItem
        }
    }
}
