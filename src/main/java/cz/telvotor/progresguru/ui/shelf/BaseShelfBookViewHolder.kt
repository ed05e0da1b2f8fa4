/*
 * Shows one book on the shelf: the constructor inflates the given layout and finds its views, and
 * onBind fills them from a BookDetail. Taps on the row and on the edit button both go to the
 * bookClicked callback, with a ClickType and the tapped view. Subclasses can override onBind.
 */
package cz.telvotor.progresguru.ui.shelf

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.ui.utils.CoverReplacement
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.utils.extensions.context

open class BaseShelfBookViewHolder(
    parent: ViewGroup,
    adapter: ShelfAdapter,
    layoutId: Int,
    private val bookClicked: (book: BookDetail, clickType: ClickType, view: View) -> Unit
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
) {

    private var book: BookDetail? = null
    val cover: ImageView
    private val name: TextView
    private val editBook: ImageButton
    private val playingIndicator: ImageView

    init {
        cover = itemView.findViewById(R.id.cover)
        name = itemView.findViewById(R.id.name)
        editBook = itemView.findViewById(R.id.editBook)
        playingIndicator = itemView.findViewById(R.id.currentPlayingIndicator)
    }

    /**
     * The listeners are set again on each bind, so a recycled holder reports the book it shows
     * now.
     */
    open fun onBind(book: BookDetail) {
        this.book = book

        name.text = book.book.name
        itemView.setOnClickListener { bookClicked(book, ClickType.REGULAR, itemView) }

        editBook.setOnClickListener { bookClicked(book, ClickType.MENU, editBook) }

        // GONE rather than INVISIBLE, so the hidden indicator takes no space in the row.
        playingIndicator.visibility = if (book.book.ean == UserManager.settings?.lastPlayedBook) View.VISIBLE else View.GONE

        // CoverReplacement shows the book name while the image loads, and the image is scaled to
        // 128 by 128 pixels.
        Glide.with(context)
            .load(book.book.image)
            .placeholder(CoverReplacement(book.book.name, context))
            .override(128, 128)
            .into(cover)
    }

    /**
     * REGULAR is sent for a tap on the row, and MENU for a tap on the edit button.
     */
    enum class ClickType {
        REGULAR,
        MENU,
    }
}
