/*
 * Adapts a shelf of BookDetail items to a RecyclerView, shown as list rows or grid cells depending
 * on displayMode. Callers replace the whole list through update and report playback changes
 * through updatePlayingBook, which edits the shared book objects in place and redraws only the
 * rows it changed. Item ids come from each book's ean, so rows keep their identity across full
 * refreshes. List rows also compute a progress bar and elapsed and total time labels from chapter
 * durations.
 */
package cz.telvotor.progresguru.ui.shelf

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.model.DisplayMode
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.uiutils.update

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShelfAdapter(
    private val bookClicked: (BookDetail, BaseShelfBookViewHolder.ClickType, View) -> Unit
) : RecyclerView.Adapter<BaseShelfBookViewHolder>() {

    /**
     * Row order matches adapter positions, so callers must call update or notify the adapter after
     * changing it.
     */
    val books = arrayListOf<BookDetail>()
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Starts from the saved setting, or LIST when no settings exist; setting the same mode again
     * triggers no redraw.
     */
    var displayMode: DisplayMode =
        UserManager.settings?.displayMode ?: DisplayMode.LIST 
        set(value) {
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
        }

    init {
        setHasStableIds(true)
    }

    /**
     * Every position gets the same view type, so changing displayMode and redrawing everything
     * swaps all holders between the list and grid layouts.
     */
    override fun getItemViewType(position: Int) =
        if (displayMode == DisplayMode.LIST) 0 else 1

    override fun getItemId(position: Int): Long {
        // Stable ids assume each ean appears at most once in the list.
        return books[position].book.ean
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseShelfBookViewHolder {
        return when (viewType) {
            0 -> ListViewHolder(parent, bookClicked)
            1 -> GridViewHolder(parent, bookClicked)
            else -> throw IllegalStateException("$viewType")
        }
    }

    override fun onBindViewHolder(holderBase: BaseShelfBookViewHolder, position: Int) {
        val book = books[position]
        holderBase.onBind(book)
    }

    override fun getItemCount() = books.size

    /**
     * The whole shelf is redrawn after the list is refreshed.
     */
    fun update(newData: ArrayList<BookDetail>) {
        books.update(newData)
        notifyDataSetChanged()
    }

    fun updatePlayingBook(detail: BookDetail?) {
        // The flag edits run on the main thread, in the same place the holders read them while
        // binding.
        ioScope.launch(Dispatchers.Main) {
            // optimization to not try updating everything when possible
            val toUpdate = mutableSetOf<Int>()
            
            // A null detail means nothing is playing: playing rows are cleared and queued for
            // redraw.
            if (detail == null) {
                books.forEachIndexed { i, book ->

                    // book is playing, but should not be
                    if (book.isPlaying){
                        book.isPlaying = false
                        toUpdate.add(i)
                    } 

                    // book is lastPlayed, but not playing
                    else {
                        // Such a row is already not playing, so it is queued only to be redrawn.
                        if(UserManager.settings != null && book.book.ean == UserManager.settings!!.lastPlayedBook){
                            book.isPlaying = false
                            toUpdate.add(i)
                        }
                    }
                }
            } else {
                // The matching row takes the new flag and progress, and any other playing row is
                // switched off, so at most this book stays marked as playing.
                books.forEachIndexed { i, book ->
                    if (book.book.ean == detail.book.ean) {
                        book.isPlaying = detail.isPlaying
                        book.book.progress = detail.book.progress

                        toUpdate.add(i)

                    } else {
                        if (book.isPlaying) {
                            book.isPlaying = false

                            toUpdate.add(i)
                        }
                    }
                }
            }

            // Flags change on the main thread, beside the list's binding, and the adapter
            // notifications follow in a posted step.
            launch(Dispatchers.Main) {
                toUpdate.forEach {
                    notifyItemChanged(it)
                }
            }
        }
    }

    fun isEmpty() = books.isEmpty()

    /**
     * Returns the first book with that ean, or null when none matches.
     */
    fun find(ean: Long) = books.find { it.book.ean == ean }

    /**
     * Minutes wrap at 60 and hours are not padded, for example 5,430,000 ms gives 1:30.
     */
    private fun formatTime(ms: Int): String {
        return TimeUnit.MILLISECONDS.toHours(ms.toLong()).toString() + ":" + String.format(
            "%02d",
            TimeUnit.MILLISECONDS.toMinutes(ms.toLong()) % 60
        )
    }

    /**
     * List row that adds a progress bar and time labels to the base binding.
     */
    private inner class ListViewHolder(
        parent: ViewGroup,
        bookClicked: (BookDetail, BaseShelfBookViewHolder.ClickType, View) -> Unit
    ) : BaseShelfBookViewHolder(parent, this@ShelfAdapter, R.layout.item_book_shelf_list, bookClicked) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.progress)
        val leftTime: TextView = itemView.findViewById(R.id.leftTime)
        val rightTime: TextView = itemView.findViewById(R.id.rightTime)

        override fun onBind(book: BookDetail) {
            super.onBind(book)

            val max = book.duration.toInt()
            progressBar.max = max

            var progressValue = 0
            // Chapters before the active one count as fully heard, and the active chapter counts
            // too while playing. For example, with chapters 1, 2 and 3 of 1000 ms each and chapter
            // 2 active, 1000 ms is added when paused and 2000 ms while playing.
            for (chapter in book.chapters) {
                // A missing order counts as 0, and so does a missing active chapter.
                val chapterOrder = chapter.order ?: 0
                val activeChapterOrder = book.activeChapter?.order ?: 0

                val shouldBeAdded = if(book.isPlaying){
                    chapterOrder <= activeChapterOrder
                } else {
                    chapterOrder < activeChapterOrder
                }

                if(shouldBeAdded){
                    progressValue += (chapter.duration ?: 0L).toInt()
                }
                
            }
            // A bookmark value, when present, is used in place of the book's stored progress.
            progressValue += (book.bookmark?.value ?: book.book.progress).toInt()
            progressBar.progress = progressValue

            leftTime.text = formatTime(progressValue)
            rightTime.text = formatTime(max)
        }
    }

    /**
     * Grid cell that relies entirely on the base binding, with its own layout.
     */
    private inner class GridViewHolder(
        parent: ViewGroup,
        bookClicked: (BookDetail, BaseShelfBookViewHolder.ClickType, View) -> Unit
    ) : BaseShelfBookViewHolder(parent, this@ShelfAdapter, R.layout.item_book_shelf_grid, bookClicked)
}
