/*
 * Shows the catalogue of available books, fetched once from BooksApi, and lets the user narrow it
 * either by tapping a category chip or by typing part of a name. The fetched list is kept in
 * allBooks, which is not changed after it is sorted. Each narrowing builds a new list from
 * allBooks into filteredBooks and hands a copy to bookAdapter. Chips and search take turns:
 * non-empty search text hides the chips, and back clears the search before it leaves the screen.
 * Search text reaches the filter through a 100 ms debounce, and window insets pad the toolbar and
 * both lists.
 */
package cz.telvotor.progresguru.ui.store

import android.icu.text.Collator
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.telvotor.api.call
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.endpoints.BooksApi
import cz.telvotor.progresguru.api.response.AvailableBook
import cz.telvotor.progresguru.model.Filter
import cz.telvotor.progresguru.ui.utils.PreCachingLinearLayoutManager
import cz.telvotor.uiutils.dp
import cz.telvotor.uiutils.views.input.onImeDoneClicked
import cz.telvotor.uiutils.views.simplelist.SimpleRecyclerView
import cz.telvotor.uiutils.window.Keyboard
import java.text.Normalizer
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AvailableBooksActivity : BaseActivity(R.layout.activity_available_books, ActivityConfig.TRANSPARENT_LIGHT) {

    /**
     * Full list from the server, sorted once it arrives; every search and category filter starts
     * from it.
     */
    private var allBooks = ArrayList<AvailableBook>()
    /**
     * Result of the latest search or category filter; both paths write here, so each overwrites
     * what the other left.
     */
    private var filteredBooks = ArrayList<AvailableBook>()

    private lateinit var list: RecyclerView
    lateinit var filterList: SimpleRecyclerView
    lateinit var bookSize: TextView
    private lateinit var search: EditText
    private lateinit var toolbar: ViewGroup

    lateinit var back: ImageButton

    /**
     * Category chips; the first entry, "Vše", stands for all books and starts active. Categories
     * come from the books, so duplicates collapse as far as Filter's equality allows.
     */
    val filters = mutableSetOf<Filter>()

    /**
     * Reads 0 at construction, as allBooks is still empty; it is set again when the fetch
     * succeeds.
     */
    var allBooksSize = allBooks.size

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = findViewById(R.id.list)
        filterList = findViewById(R.id.filters)
        search = findViewById(R.id.search)
        back = findViewById(R.id.back)
        toolbar = findViewById(R.id.toolbar)
        bookSize = findViewById(R.id.availableBookNumber)

        filters.add(Filter("Vše", true))

        // The fetch is asynchronous; until ok runs, the lists stay empty and the loading view
        // stays visible. On error the screen closes with a toast.
        BooksApi().client().getAvailableBooks() call {

            ok {
                allBooks = ArrayList(books)
                allBooksSize = allBooks.size
                bookSize.text = "Počet knih: $allBooksSize"
                books.forEach {
                    // Books without a category add no chip.
                    it.category?.let { filter -> filters.add(Filter(filter, false)) }
                }
                // The adapter gets a new list, but it holds the same Filter objects as the set, so
                // changing active on them below shows on the next rebind.
                filterList.setSimpleAdapter(
                    ArrayList(filters),
                    R.layout.item_filter,
                    {
                        object {
                            val title: TextView = findViewById(R.id.title)
                        }
                    },
                    { item, _ ->
                        title.text = item.name
                        title.setBackgroundResource(
                            if (item.active) R.color.accent
                            else R.color.background
                        )
                        // A tap makes this chip the only active one, redraws every chip so the old
                        // highlight goes, then filters the books.
                        title.setOnClickListener {
                            filters.forEach {
                                it.active = false
                            }
                            item.active = true
                            filterList.adapter?.notifyDataSetChanged()
                            filter(item)
                        }
                    }
                )
                // android.icu Collator needs API 24; on older devices the books keep the server's
                // order. The collator sorts by the device locale, so accented letters land where
                // that language expects instead of by code point.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    val collator = Collator.getInstance(Locale.getDefault())
                    allBooks.sortWith { a, b ->
                        collator.compare(a?.name, b?.name)
                    }
                }
                bookAdapter.submitList(allBooks)
                findViewById<View>(R.id.loading).visibility = View.GONE
            }

            error {
                finish()
                Toast.makeText(this@AvailableBooksActivity, "Nelze načíst knihy", Toast.LENGTH_LONG).show()
            }

        }

        list.layoutManager = PreCachingLinearLayoutManager(
            this, extraSize = 1024.dp
        )
        list.adapter = bookAdapter

        filterList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        // Empty text restores the full list and the chips; other text keeps books whose name
        // contains it, ignoring case and accents, and swaps the back icon for a close icon. The
        // search runs over allBooks, not over the chosen category.
        search.setOnTextChanged {
            lifecycleScope.launch {
                if (it.isEmpty()) {
                    filteredBooks = ArrayList(allBooks)
                    filterList.visibility = View.VISIBLE
                    back.setImageResource(R.drawable.ic_back)
                } else {
                    filteredBooks = ArrayList(allBooks.filter { book -> book.name searchContains it })
                    filterList.visibility = View.GONE
                    back.setImageResource(R.drawable.ic_close)
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    val collator = Collator.getInstance(Locale.getDefault())
                    filteredBooks.sortWith { a, b ->
                        collator.compare(a?.name, b?.name)
                    }
                }
                bookAdapter.submitList(ArrayList(filteredBooks))
            }
        }
        back.setOnClickListener {
            onBackPressed()
        }

        search.onImeDoneClicked {
            hideSoftKeyboard()
        }

    }

    fun filter(category: Filter) {
        lifecycleScope.launch {
            // On the main thread, as the views and the search listener's list are used here.
            withContext(Dispatchers.Main) {
                filteredBooks.clear()

                // Only the chip named "Vše" shows everything; any other chip keeps books whose
                // category equals its name exactly.
                val all = category.name == "Vše"
                when (true) {
                    all -> {
                        bookAdapter.submitList(ArrayList(allBooks))
                        bookSize.text = "Počet knih: $allBooksSize"
                    }

                    else -> {
                        filteredBooks.clear()
                        filteredBooks.addAll(allBooks.filter { it.category == category.name })
                        bookSize.text = "Počet knih: ${filteredBooks.size}"
                        bookAdapter.submitList(ArrayList(filteredBooks))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cover loads still running for the list stop with the screen.
        bookAdapter.lifecycleScope.cancel()
    }

    /**
     * With text in the search field, back only clears it; the text listener then gets an empty
     * string and restores the full list without waiting for the debounce.
     */
    override fun onBackPressed() {
        if (search.text.isEmpty()) {
            super.onBackPressed()
        } else {
            search.setText("")
            hideSoftKeyboard()
        }
    }

    /**
     * Debounces text changes: each non-blank change cancels the pending Timer and schedules a new
     * one. Typing "abc" quickly therefore fires the listener once, 100 ms after the last key.
     * Blank or whitespace-only text is passed on at once, as is every change when
     * onlySignificantChange is false.
     */
    private fun EditText.setOnTextChanged(
        onlySignificantChange: Boolean = true,
        listener: (String) -> Unit
    ) {
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Timer of the last scheduled call, kept so the next keystroke can cancel it.
            var lastCall: Timer? = null
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!onlySignificantChange || s.trim().isEmpty()) {
                    listener(s.toString())
                } else {
                    lastCall?.cancel()
                    lastCall = Timer().also {
                        it.schedule(object : TimerTask() {
                            override fun run() {
                                runOnUiThread {
                                    listener(s.toString())
                                }
                            }
                        }, 100) // listener is called on the main thread
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun hideSoftKeyboard() {
        Keyboard.hide(this)
    }

    /**
     * NFD splits an accented letter into its base letter plus combining marks, and the regex drops
     * the marks, so "ů" becomes "u".
     */
    private fun CharSequence.unaccent(): CharSequence {
        val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
        val pattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()
        return temp.replace(pattern, "")
    }

    /**
     * True when the receiver contains to after both are lowercased and stripped of accents, so
     * "Kůň" matches "kun". A null on either side gives false.
     */
    infix fun String?.searchContains(to: String?): Boolean {
        return this?.lowercase(Locale.getDefault())?.unaccent()
        ?.contains(to?.lowercase(Locale.getDefault())?.unaccent() ?: return false, ignoreCase = true) ?: return false
    }

    /**
     * Created with the activity, before onCreate runs, so the fetch callback and listeners set up
     * there can use it.
     */
    val bookAdapter = BooksAdapter(this)

    /**
     * The toolbar takes the top inset as padding. The book list takes the left, right and bottom
     * insets, and the chip row only the sides, so content clears the system bars. Null insets
     * leave the padding as it is.
     */
    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        insets ?: return
        toolbar.setPadding(
            toolbar.paddingLeft,
            insets.systemWindowInsetTop,
            toolbar.paddingRight,
            toolbar.paddingBottom
        )
        list.setPadding(
            insets.systemWindowInsetLeft,
            list.paddingTop,
            insets.systemWindowInsetRight,
            insets.systemWindowInsetBottom
        )
        filterList.setPadding(
            insets.systemWindowInsetLeft,
            filterList.paddingTop,
            insets.systemWindowInsetRight,
            filterList.paddingBottom
        )
    }

}
