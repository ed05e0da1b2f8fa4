/*
 * Shows a list of books the user can tick for download, with a bottom bar that slides in while
 * anything is ticked. The view model's myBooks data fills the adapter, and a receiver registered
 * between onResume and onPause asks the view model to reload whenever the download service
 * broadcasts a state change. The OK button checks free disk space and Wi-Fi before passing the
 * ticked items to DownloadQueue. Selection is kept both in each BookDetail's isSelected flag and
 * in selectedCount, which the checkbox listener keeps in step and which decides whether the bar is
 * shown.
 */
package cz.telvotor.progresguru.ui.shelf

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimationDrawable
import android.icu.text.Collator
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide

import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.features.downloading.DownloadQueue
import cz.telvotor.progresguru.features.downloading.DownloadService
import cz.telvotor.progresguru.features.downloading.DownloadState
import cz.telvotor.progresguru.utils.helpers.ConnectionHelper
import cz.telvotor.progresguru.viewModels.BookViewModel
import cz.telvotor.progresguru.viewModels.ViewModelFactory
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.drawable
import cz.telvotor.uiutils.getDp

import java.io.File
import java.util.Locale

class LibraryActivity : BaseActivity(R.layout.activity_choose_books, ActivityConfig.TRANSPARENT_DARK) {

    private lateinit var bookViewModel: BookViewModel
    private lateinit var loading: ProgressBar
    private lateinit var btnOk: Button
    private lateinit var btnCancel: Button
    lateinit var toolbar: Toolbar
    private lateinit var list: ListView
    private lateinit var downloadBar: ViewGroup
    private lateinit var connectionHelper: ConnectionHelper

    /**
     * Changed only by the checkbox listener and reset by download; it is not recounted from the
     * list when new data arrives. When it is 0, updateDownloadBar hides the bar.
     */
    private var selectedCount = 0
    /**
     * When true, OK only shows a message dialog and queues nothing.
     */
    private var isDownloadingAny: Boolean = false

    /**
     * The offline flag passed on is the inverse of connectivity, matching the call in onCreate.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Refresh celý list při změně stavu
            bookViewModel.updateMyBooks(!connectionHelper.isConnected())
        }
    }

    /**
     * The books list is cleared and refilled by the myBooks observer, and item ids are simply
     * positions.
     */
    private val adapter = object : BaseAdapter() {
        val books = mutableListOf<BookDetail>()
        override fun getCount(): Int = books.size
        override fun getItem(position: Int): BookDetail = books[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun hasStableIds(): Boolean = true

        override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
            val item = getItem(position)
            val inflater = LayoutInflater.from(container.context)
            // Each call inflates a new row, so every view state below is applied from the item
            // each time.
            val itemView = inflater.inflate(R.layout.list_item_choose_books, container, false)

            val textViewNadpis = itemView.findViewById<TextView>(R.id.textViewNadpis)
            val textViewPopis = itemView.findViewById<TextView>(R.id.textViewPopis)
            val imageView = itemView.findViewById<ImageView>(R.id.imageView)
            val checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
            val linearLayout = itemView.findViewById<LinearLayout>(R.id.item_choose_books)
            val downloadSpinner = itemView.findViewById<View>(R.id.downloadedIcon)
            val bookSize = itemView.findViewById<TextView>(R.id.bookSize)

            // Vždy vyčisti stav checkboxu a backgroundu
            if (item.isSelected) {
                // This runs before the change listener is attached at the end of getView, so
                // restoring a tick here does not change selectedCount.
                checkBox.isChecked = true
                linearLayout.setBackgroundColor(color(this@LibraryActivity, R.color.accentLight))
            } else {
                checkBox.isChecked = false
                linearLayout.setBackgroundColor(color(this@LibraryActivity, R.color.background))
            }

            textViewNadpis?.text = item.book.name
            bookSize?.text = item.book.getSizeFormatted()
            // Line breaks are removed so the description shows as one continuous line.
            textViewPopis?.text = item.book.description?.replace("\n", "")?.replace("\r", "")
            imageView?.let {
                // Glide is tied to the activity, so loads follow its lifecycle.
                Glide.with(this@LibraryActivity).load(item.book.image).into(it)
            }

            // Klik na stažený titul zavře knihovnu
            val finishListener = View.OnClickListener {
                finish()
            }
            // Klik na řádek přepne checkbox
            val toggleListener = View.OnClickListener {
                // Flipping the checkbox fires its change listener, which updates isSelected, the
                // count and the row colour.
                checkBox.isChecked = !checkBox.isChecked
            }

            // Vždy zkontroluj stav a nastav zobrazení podle aktuálního stavu
            when (item.downloadState) {
                // Already downloaded books cannot be selected. Tapping the row closes the screen.
                DownloadState.Downloaded -> {
                    downloadSpinner?.visibility = View.VISIBLE
                    downloadSpinner?.background = drawable(this@LibraryActivity, R.drawable.ic_downloaded)
                    checkBox?.visibility = View.GONE // Skryj checkbox
                    linearLayout?.alpha = 0.8f
                    checkBox?.isEnabled = false
                    linearLayout?.isEnabled = true
                    linearLayout?.setOnClickListener(finishListener)
                }

                // Queued or running books get a disabled row with no new click listener and the
                // checkbox hidden.
                DownloadState.Downloading, DownloadState.Waiting -> {
                    downloadSpinner?.visibility = View.VISIBLE
                    // mutate() gives this row its own drawable state, so the tint does not carry
                    // over to other uses of the platform icon. The animation starts only if the
                    // drawable is an AnimationDrawable.
                    downloadSpinner?.background = drawable(
                        this@LibraryActivity,
                        android.R.drawable.stat_sys_download
                    ).mutate().apply { setTint(color(this@LibraryActivity, R.color.accent)) }
                    (downloadSpinner.background as? AnimationDrawable)?.start()
                    checkBox?.visibility = View.GONE // Skryj checkbox
                    linearLayout?.alpha = 0.8f
                    checkBox?.isEnabled = false
                    linearLayout?.isEnabled = false
                    linearLayout?.setOnLongClickListener(null)
                }

                // A failed book behaves like any other state, so it can be ticked and queued
                // again.
                DownloadState.Error -> {
                    linearLayout?.setOnClickListener(toggleListener)
                    linearLayout?.setOnLongClickListener(null)
                }

                else -> {
                    linearLayout?.setOnClickListener(toggleListener)
                    linearLayout?.setOnLongClickListener(null)
                }
            }

            // Example: ticking two rows raises the count to 2, and the bar slides up on the first
            // tick only. Unticking both brings the count back to 0 and slides the bar down.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    item.isSelected = true
                    selectedCount += 1
                    linearLayout.setBackgroundColor(color(this@LibraryActivity, R.color.accentLight))
                } else {
                    item.isSelected = false
                    selectedCount -= 1
                    linearLayout.setBackgroundColor(color(this@LibraryActivity, R.color.background))
                }
                updateDownloadBar()
            }

            return itemView
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connectionHelper = ConnectionHelper(this)
        bookViewModel = ViewModelProvider(this, ViewModelFactory.get())[BookViewModel::class.java]
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        loading = findViewById(R.id.progressBar)
        btnOk = findViewById(R.id.btnOk)
        btnCancel = findViewById(R.id.btnCancel)
        toolbar = findViewById(R.id.toolbar)
        list = findViewById(R.id.list)
        downloadBar = findViewById(R.id.downloadBar)
        setSupportActionBar(toolbar)
        // Loads in offline mode when there is no connection. The observer below hides the spinner
        // once data arrives.
        bookViewModel.updateMyBooks(!connectionHelper.isConnected())

        btnOk.setOnClickListener {
            if (isDownloadingAny) {
                AlertDialog.Builder(this).also { dialogBuilder ->
                    dialogBuilder.setMessage(R.string.downloading)
                        .setPositiveButton(R.string.ok) { dialog, id -> dialog.dismiss() }
                    val dialog: AlertDialog = dialogBuilder.create()
                    dialog.show()
                }
            } else {
                // Only ticked rows are queued. Rows hidden behind a Downloaded or Downloading
                // state keep their old flag but have no checkbox.
                val toDownload = adapter.books.filter { it.isSelected }
                var totalBooksSize = toDownload.sumOf { it.book.size ?: 0 }
                // Books already waiting in DownloadQueue count toward the space check too. A null
                // size counts as 0.
                totalBooksSize += DownloadQueue.queue.sumOf { it.book.size ?: 0 }
                val freeSpace =
                    File(this.filesDir.absoluteFile.toString()).freeSpace.toDouble() / (1024 * 1024)
                // Twice the total size must fit. Example: 300 selected plus 200 queued makes 500,
                // so 900 MiB free shows the error and 1200 MiB free proceeds. The comparison
                // treats book sizes as MiB.
                if (totalBooksSize * 2 > freeSpace) {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_download_memory))
                        .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                        .show()
                } else if (connectionHelper.isWifiConnected()) {
                    download(toDownload)
                } else {
                    // Off Wi-Fi the download starts only through the dialog's callback.
                    connectionHelper.showWifiDialog { download(toDownload) }
                }
            }
        }
        btnCancel.setOnClickListener {
            finish()
        }

        // With the count at 0 this hides the bar and plays the slide-down animation.
        updateDownloadBar()
        list.adapter = adapter

        // For the same activity and class this provider returns the same BookViewModel instance as
        // bookViewModel. A null list is ignored, so the spinner keeps showing.
        ViewModelProvider(this, ViewModelFactory.get())[BookViewModel::class.java].myBooks.observe(
            this) { books ->
            if (books != null) {
                loading.visibility = View.GONE
                adapter.books.clear()
                // android.icu.text.Collator needs API 24. On older devices the list keeps the
                // order it was delivered in.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val collator = Collator.getInstance(Locale.getDefault())
                    // The incoming list is sorted in place by locale-aware comparison of names
                    // before it is copied into the adapter.
                    books.sortWith { a, b ->
                        collator.compare(
                            a?.book?.name,
                            b?.book?.name
                        )
                    }

                }
                adapter.books.addAll(books)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Queues the books, reloads the list so their new states show, then zeroes the count so the
     * bar slides away.
     */
    fun download(books: List<BookDetail>) {
        DownloadQueue.add(this, books)
        bookViewModel.updateMyBooks()
        selectedCount = 0
        updateDownloadBar()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(DownloadService.ACTION_DOWNLOAD_STATE_CHANGED)
        // Registering only while resumed pairs each registration with the unregister in onPause.
        // Updates missed while paused are covered by the list reload on return.
        registerReceiver(downloadReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(downloadReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Selection is stored on the BookDetail items themselves, so the flags are cleared here
        // rather than left with this activity.
        for (book in adapter.books) {
            book.isSelected = false
        }
    }

    /**
     * With a count of 0 the bar is hidden, and the slide-down plays even if it is already gone.
     * Otherwise the slide-up plays only when the bar is currently hidden, so further ticks do not
     * replay it.
     */
    private fun updateDownloadBar() {
        if(selectedCount == 0) {
            val slide = AnimationUtils.loadAnimation(this, R.anim.download_bar_slide_down)
            downloadBar.startAnimation(slide)
            downloadBar.visibility = View.GONE
        } else if(downloadBar.visibility == View.GONE) {
            val slide = AnimationUtils.loadAnimation(this, R.anim.download_bar_slide_up)
            downloadBar.startAnimation(slide)
            downloadBar.visibility = View.VISIBLE
        }
    }

    /**
     * The toolbar moves below the status bar, and the download bar's buttons stay above the
     * navigation bar.
     */
    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        insets?.let {
            toolbar.setPadding(
                toolbar.paddingLeft, it.systemWindowInsetTop, toolbar.paddingRight, toolbar.paddingBottom
            )
            // The extra 70dp lets the last rows scroll clear of the download bar that overlays the
            // list bottom.
            val bottomPadding = it.systemWindowInsetBottom + getDp(70)
            list.setPadding(
                it.systemWindowInsetLeft,
                list.paddingTop,
                it.systemWindowInsetRight,
                bottomPadding
            )
            downloadBar.setPadding(
                downloadBar.paddingLeft, downloadBar.paddingTop, downloadBar.paddingRight, it.systemWindowInsetBottom
            )
        }
    }
}
