/*
 * Shows the user's downloaded books as a list or grid, with a play/pause button, an
 * unread-notification badge and download status. The activity takes its lists from BookViewModel
 * and its playback state from AudioConnection, both through observers registered in onCreate.
 * Every book list the observer receives is filtered, sorted and handed to ShelfAdapter. Two
 * broadcast receivers react to download progress and to new notifications. The download receiver
 * is paired onCreate/onDestroy and the notification receiver onResume/onPause, so registration and
 * unregistration must stay in those pairs. The list/grid choice is stored in UserManager.settings
 * and read again on each start.
 */
package cz.telvotor.progresguru.ui.shelf

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.icu.text.Collator
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.getbase.floatingactionbutton.FloatingActionButton
import com.google.android.material.button.MaterialButton

import cz.telvotor.api.call
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.endpoints.NotificationApi
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.features.downloading.DownloadService
import cz.telvotor.progresguru.features.downloading.DownloadState
import cz.telvotor.progresguru.features.notifications.NotificationService
import cz.telvotor.progresguru.features.playing.AudioConnection
import cz.telvotor.progresguru.model.DisplayMode
import cz.telvotor.progresguru.ui.notifications.NotificationActivity
import cz.telvotor.progresguru.ui.shelf.detail.BookActivity
import cz.telvotor.progresguru.ui.store.AvailableBooksActivity
import cz.telvotor.progresguru.ui.utils.PlayPauseDrawable
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.utils.helpers.ConnectionHelper
import cz.telvotor.progresguru.viewModels.BookViewModel
import cz.telvotor.progresguru.viewModels.ViewModelFactory
import cz.telvotor.uiutils.drawable
import cz.telvotor.uiutils.runDelayed

import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * BaseActivity gets the layout and window config, and the activity registers itself as the
 * toolbar's menu listener in onCreate, so onMenuItemClick handles every toolbar item.
 */
class MainActivity : BaseActivity(
    R.layout.activity_main,
    ActivityConfig.TRANSPARENT_DARK
), Toolbar.OnMenuItemClickListener {

    companion object {
        /**
         * Set true in onResume and false in onPause, so it is true only while this screen is in
         * the foreground; it is public and mutable, so other code can read it.
         */
        var active = false
    }

    private lateinit var root: ViewGroup
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recycler: RecyclerView
    private lateinit var infoText: TextView
    private lateinit var loading: ProgressBar
    private lateinit var toolBar: Toolbar
    private lateinit var infoButton: MaterialButton
    private lateinit var infoLayout: ViewGroup
    private lateinit var fab: FloatingActionButton
    private lateinit var fbNotificationButton: ImageButton
    private lateinit var fbCountBtn: TextView
    private lateinit var fbFrameLayout: FrameLayout
    /**
     * Last count returned by NotificationApi; reloadNotifications maps it to the badge.
     */
    private var unreadNotifications: Int? = 0

    private lateinit var notificationService: NotificationService

    // Zaregistruje výsledek dialogu pro povolení notifikací
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->

    }

    /**
     * Obtained from ViewModelProvider in onCreate; it is lateinit, so any access before onCreate
     * throws.
     */
    lateinit var audioConnection: AudioConnection
    private lateinit var bookViewModel: BookViewModel

    private lateinit var connectionHelper: ConnectionHelper

    /**
     * A REGULAR click opens the book detail; every other click type shows a popup menu anchored on
     * the clicked view.
     */
    private val adapter = ShelfAdapter(
        bookClicked = { book, type, v ->
            if (type == BaseShelfBookViewHolder.ClickType.REGULAR) invokeBookSelectionCallback(book)
            else {
                val popup = PopupMenu(this@MainActivity, v)
                popup.inflate(R.menu.book_delete_bottom_sheet)
                popup.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.action_book -> {
                            true
                        }

                        // The delete runs in lifecycleScope, so it is cancelled if the activity is
                        // destroyed. Steps run in order: stop playback if this book is playing,
                        // clear the last played book, delete the files, then refresh the list.
                        R.id.action_delete -> {
                            lifecycleScope.launch {
                                audioConnection.book.value?.let { playingBook ->
                                    playingBook.book?.let { pb ->
                                        if (book.book.ean == pb.ean) {
                                            audioConnection.unsubscribe(book)
                                        }
                                    }
                                }

                                // False when settings is null, because null never equals the
                                // book's ean.
                                val lastPlayedBook = UserManager.settings?.lastPlayedBook == book.book.ean
                                if (lastPlayedBook) {
                                    UserManager.settings?.lastPlayedBook = null
                                    UserManager.save()
                                    // Hides the "current book" menu item now that no last played
                                    // book is stored.
                                    updateToolbar()
                                }

                                BooksManager.delete(this@MainActivity, book)
                                // Refreshing myBooks makes the observer in onCreate rebuild the
                                // shelf without the deleted book.
                                bookViewModel.updateMyBooks(true)
                            }
                            true
                        }

                        else -> false
                    }
                }
                popup.show()
            }
        }
    )

    /**
     * The single icon the fab shows; setPlayerPlaying morphs it between play and pause.
     */
    private val playPauseDrawable =
        PlayPauseDrawable()

    private lateinit var connectionHolder: ConnectionHelper
    /**
     * Registered for the "newNotification" action in onResume and unregistered in onPause, so the
     * badge is refreshed this way only while the screen is visible.
     */
    private val notificationRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            reloadNotifications()
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so download state changes also arrive
     * while the activity is paused. It reads the id, name and state extras sent with
     * DownloadService.ACTION_DOWNLOAD_STATE_CHANGED.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Falls back to -1 when the extra is absent.
            val ean = intent?.getLongExtra("id", -1)
            val name = intent?.getStringExtra("name")
            val state =
                intent?.getSerializableExtra("state") as DownloadState

            // The "downloading" message appears only on an empty shelf; a shelf that already has
            // books stays as it is.
            if (state == DownloadState.Downloading && adapter.isEmpty()) {
                infoLayout.visibility = View.VISIBLE
                infoText.text = getString(R.string.downloading)
            } else if (state == DownloadState.Downloaded) {
                infoLayout.visibility = View.GONE
                infoText.text = null

                // The same owner and factory return the same BookViewModel instance as
                // bookViewModel. The flag is true when there is no connection.
                ViewModelProvider(this@MainActivity, ViewModelFactory.get())
                    .get(BookViewModel::class.java)
                    .updateMyBooks(!connectionHelper.isConnected())
            } else if (state == DownloadState.Error) {
                // On error, the book name becomes the dialog message. The info layout is left
                // unchanged.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(getString(R.string.book_download_error))
                    .setMessage(name)
                    .setCancelable(true)
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    .show()
            } else {
                // Any other state clears the info message.
                infoLayout.visibility = View.GONE
                infoText.text = null
            }
        }
    }

    /**
     * View models are obtained first, then views are bound, then observers and listeners are
     * attached; the observers touch views, so they must come after findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        audioConnection =
            ViewModelProvider(this, ViewModelFactory.get()).get(AudioConnection::class.java)
        bookViewModel =
            ViewModelProvider(this, ViewModelFactory.get()).get(BookViewModel::class.java)

        connectionHelper = ConnectionHelper(this)

        // Cleared in onDestroy, so the view model holds this activity only while it exists.
        bookViewModel.activity = this

        notificationService = NotificationService()

        root = findViewById(R.id.root)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        recycler = findViewById(R.id.recycler_view)
        infoText = findViewById(R.id.info_text)
        toolBar = findViewById(R.id.toolbar)
        infoButton = findViewById(R.id.info_button)
        infoLayout = findViewById(R.id.info_layout)
        loading = findViewById(R.id.loading)
        fab = findViewById(R.id.fab)
        fbNotificationButton = findViewById(R.id.action_fb_notifications)
        fbCountBtn = findViewById(R.id.notification_count)
        fbFrameLayout = findViewById(R.id.circle_notification_count)

        // Volume keys adjust the music stream while this screen is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC

        connectionHolder = ConnectionHelper(this)

        toolBar.setOnMenuItemClickListener(this)

        updateToolbar()
        // Falls back to LIST when there are no settings.
        val mode = UserManager.settings?.displayMode ?: DisplayMode.LIST
        updateRecycler(mode)

        recycler.adapter = adapter
        // A null list means data is still loading, so the spinner shows. A non-null list keeps
        // only downloaded books, sorts them by name and feeds the adapter. The empty state or the
        // list is then shown.
        bookViewModel.myBooks.observe(this) { list ->
            swipeRefresh.isRefreshing = false
            loading.visibility = View.GONE

            if (list != null) {
                val items = list.filterTo(ArrayList()) { it.isDownloaded }

                // android.icu.text.Collator exists only from API 24; on older versions the books
                // stay in the order received. With a locale collator, accented names sort near
                // their base letter rather than after Z, as plain code-point order would put them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val collator = Collator.getInstance(Locale.getDefault())
                    items.sortWith { b1, b2 -> collator.compare(b1.book?.name, b2.book?.name) }
                }

                adapter.update(items)

                hideLoading()
                if (adapter.isEmpty()) {
                    infoLayout.visibility = View.VISIBLE
                    // The empty-state text depends on whether DownloadService is downloading right
                    // now.
                    infoText.text =
                        if (DownloadService.isDownloading) getString(R.string.downloading_long) else getString(
                            R.string.no_books_downloaded
                        )
                    infoButton.setOnClickListener {
                        elementContext.startActivity(
                            Intent(
                                elementContext,
                                LibraryActivity::class.java
                            )
                        )
                    }
                    recycler.visibility = View.GONE
                } else {
                    infoLayout.visibility = View.GONE
                    infoText.text = null
                    // The button's listener is removed while books are shown, so it is active only
                    // in the empty state.
                    infoButton.setOnClickListener(null)
                    recycler.visibility = View.VISIBLE
                }
            } else {
                loading.visibility = View.VISIBLE
                infoLayout.visibility = View.GONE
            }

            // Zvýraznit aktuální knihu
            audioConnection.book.value?.let { pb ->
                adapter.updatePlayingBook(pb)
            }
        }

        // Re-highlights the playing book whenever AudioConnection switches books. The list
        // observer above does the same after each adapter update.
        audioConnection.book.observe(this) { pb ->
            adapter.updatePlayingBook(pb)
        }

        // Only STATE_PLAYING shows the pause icon; paused, buffering or a null state all show the
        // play icon.
        audioConnection.playbackState.observe(this) {
            setPlayerPlaying(it?.state == PlaybackStateCompat.STATE_PLAYING)
        }

        if (connectionHelper.isConnected()) {
            updateData()
        } else {
            updateData()
        }

        // The myBooks observer clears the refresh spinner when new data arrives.
        swipeRefresh.setOnRefreshListener {
            updateData()
        }

        fab.setIconDrawable(playPauseDrawable)
        // The first state is set without animation; later changes in setPlayerPlaying animate.
        playPauseDrawable.transformToPlay(false)
        // If a book is loaded, the click toggles playback. Otherwise it loads the last played book
        // by ean and subscribes to it. Because this runs in runBlocking on Dispatchers.IO, the
        // click handler waits until that work finishes.
        fab.setOnClickListener {
            runBlocking(Dispatchers.IO) {
                if (audioConnection.book.value != null) {
                    audioConnection.playPause()
                } else {
                    UserManager.settings?.lastPlayedBook?.let { ean ->
                        val book = BooksManager.getBook(ean)
                        audioConnection.subscribe(book)
                    }
                }
            }
        }

        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(
            downloadReceiver,
            IntentFilter(DownloadService.ACTION_DOWNLOAD_STATE_CHANGED)
        )

        fbNotificationButton.setOnClickListener {
            elementContext.startActivity(Intent(elementContext, NotificationActivity::class.java))
        }

        // The permission prompt is deferred through runDelayed(1000). It is asked only on Android
        // 13+, where POST_NOTIFICATIONS is a runtime permission, and only when it is not yet
        // granted.
        runDelayed(1000) {
            // Kontrola a vyžádání povolení notifikací pro Android 13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // Reloads the books on every return to the screen, not just the first time.
        bookViewModel.updateMyBooks(true)

        // The fab appears only when a last played book is stored, because a click with nothing
        // loaded resumes that book.
        fab.visibility = if (UserManager.settings?.lastPlayedBook != null) View.VISIBLE else View.GONE
        reloadNotifications()

        active = true
        // Paired with unregisterReceiver in onPause.
        registerReceiver(notificationRefreshReceiver, IntentFilter("newNotification"))
    }

    /**
     * Fetches the unread count through `call`; only the ok branch touches the badge. For example,
     * 5 shows "5", 9 or 12 show "9+", and 0 hides the badge.
     */
    fun reloadNotifications() {
        call(
            NotificationApi().client().getCount()
        ) {
            ok {
                unreadNotifications = data
                if (unreadNotifications in 1..8) {
                    fbFrameLayout.visibility = View.VISIBLE
                    fbCountBtn.text = unreadNotifications.toString()
                } else if (unreadNotifications!! > 8) {
                    fbFrameLayout.visibility = View.VISIBLE
                    fbCountBtn.text = "9+"
                } else {
                    fbFrameLayout.visibility = View.GONE
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        active = false
        unregisterReceiver(notificationRefreshReceiver)
    }

    /**
     * The view model's activity reference is cleared and the download receiver unregistered before
     * super.onDestroy.
     */
    override fun onDestroy() {
        bookViewModel.activity = null
        unregisterReceiver(downloadReceiver)

        super.onDestroy()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Logout happens only after confirmation; "yes" calls UserManager.logout(this, true)
            // and then closes the dialog.
            R.id.action_logout -> {
                val alertDialogBuilder = AlertDialog.Builder(this)

                alertDialogBuilder.setMessage(getString(R.string.are_you_sure_to_logout))
                alertDialogBuilder.setCancelable(true)

                alertDialogBuilder.setPositiveButton(
                    getString(R.string.yes)
                ) { dialog, _ ->
                    UserManager.logout(this, true)
                    dialog.cancel()
                }

                alertDialogBuilder.setNegativeButton(
                    getString(R.string.no)
                ) { dialog, _ ->
                    dialog.cancel()
                }

                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()

                true
            }
            R.id.action_chooseBooks -> {
                elementContext.startActivity(Intent(elementContext, LibraryActivity::class.java))
                true
            }
            R.id.action_avaiableBooks -> {
                startActivity(Intent(this, AvailableBooksActivity::class.java))
                true
            }
            // The book is looked up in the adapter. A last played book that is not in the shown
            // (downloaded) list opens nothing.
            R.id.action_current -> {
                UserManager.settings?.lastPlayedBook?.let { ean ->
                    adapter.find(ean)?.let { book ->
                        invokeBookSelectionCallback(book)
                    }
                }
                true
            }
            // Toggles between list and grid, defaulting to LIST. The mode is saved first; it is
            // set on the adapter before updateRecycler calls notifyDataSetChanged, so the rebound
            // items use the new mode. The toolbar icon is updated last.
            R.id.action_change_layout -> {
                val mode =
                    DisplayMode.findInverted(
                        UserManager.settings?.displayMode ?: DisplayMode.LIST
                    )
                UserManager.settings?.displayMode = mode
                UserManager.save()
                adapter.displayMode = mode
                updateRecycler(mode)
                updateToolbar()

                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * A new layout manager is built on every call, then all items are rebound.
     */
    private fun updateRecycler(newDisplayMode: DisplayMode) {
        recycler.layoutManager =
            if (newDisplayMode == DisplayMode.LIST) LinearLayoutManager(this) else GridLayoutManager(
                this,
                amountOfColumns()
            )
        adapter.notifyDataSetChanged()
    }

    /**
     * Screen width divided by the desired cover width, rounded, and never below 2. For example,
     * 1080 / 300 = 3.6 gives 4 columns, and 400 / 300 = 1.33 gives 1, which is raised to 2.
     */
    private fun amountOfColumns(): Int {
        return (resources.displayMetrics.widthPixels.toFloat() / resources.getDimensionPixelSize(
            R.dimen.desired_medium_cover
        )).roundToInt().coerceAtLeast(2)
    }

    private fun updateToolbar() {
        toolBar.menu.findItem(R.id.action_current)?.let {
            it.isVisible = UserManager.settings?.lastPlayedBook != null
        }
        // The icon shows the mode a tap switches to: the grid icon in LIST mode, the list icon
        // otherwise.
        toolBar.menu.findItem(R.id.action_change_layout).setIcon(if (UserManager.settings?.displayMode == DisplayMode.LIST) drawable(
            this,
            R.drawable.ic_grid
        ) else drawable(this, R.drawable.ic_list))
    }

    private fun updateData() {
        // Every refresh path (start, pull-to-refresh) goes through the login-checking variant.
        bookViewModel.updateMyBooksWithLoginCheck(this)
    }

    private fun setPlayerPlaying(playing: Boolean) {
        if (playing) {
            playPauseDrawable.transformToPause(true)
        } else {
            playPauseDrawable.transformToPlay(true)
        }
    }

    /**
     * Opens BookActivity, passing the book's ean under the "id" extra.
     */
    private fun invokeBookSelectionCallback(book: BookDetail) {
        val holder =
            recycler.findViewHolderForItemId(book.book.ean) as BaseShelfBookViewHolder?

        val intent = Intent(this, BookActivity::class.java)
        intent.putExtra("id", book.book.ean)
        startActivity(intent)
    }

    /**
     * The top, left and right system insets pad the toolbar. The bottom inset becomes the
     * recycler's bottom padding and the fab's bottom margin, so content clears the system bars;
     * the other existing paddings are kept.
     */
    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        insets?.let { insets ->
            val inset = insets.systemWindowInsetTop
            val insetLeft = insets.systemWindowInsetLeft
            val insetRight = insets.systemWindowInsetRight

            toolBar.setPadding(
                insetLeft,
                inset,
                insetRight,
                toolBar.paddingBottom
            )

            recycler.setPadding(
                recycler.paddingLeft,
                recycler.paddingTop,
                recycler.paddingRight,
                insets.systemWindowInsetBottom
            )

            val margin = fab.layoutParams as ViewGroup.MarginLayoutParams

            // The bottom margin is replaced by the inset, not added to it.
            margin.bottomMargin = insets.systemWindowInsetBottom

            // Reassigning the params asks the fab for a new layout with the new margin.
            fab.layoutParams = margin
        }

    }
}
