/*
 * Shows a paged list of notifications and lets the user mark all as read or delete all. onCreate
 * binds the views, gets the view model from the shared factory and pushes its paging flow into the
 * adapter for as long as the activity lives. onResume asks the API for the unread count and
 * attaches the two button listeners. The count is filled in asynchronously, so until the request's
 * ok block runs, the button logic sees the previous value, which starts at 0.
 */
package cz.telvotor.progresguru.ui.notifications

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import cz.telvotor.api.call
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.endpoints.NotificationApi
import cz.telvotor.progresguru.model.NotificationData
import cz.telvotor.progresguru.viewModels.NotificationViewModel
import cz.telvotor.progresguru.viewModels.ViewModelFactory

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class NotificationActivity : BaseActivity(
    R.layout.activity_notification, ActivityConfig.TRANSPARENT_DARK
) {
    private val notifications: ArrayList<NotificationData> = ArrayList();
    private lateinit var notificationlist: ArrayList<Int>;
    lateinit var notificationViewModel: NotificationViewModel;
    private lateinit var back: ImageButton;
    private lateinit var toolbar: Toolbar;
    private lateinit var readBtn: TextView
    private lateinit var fbDeleteBtn: MaterialButton
    /**
     * Unread count from the API. It starts at 0 and changes only in the ok branch of the count
     * request in onResume.
     */
    var unreadNotifications: Int? = 0;
    /**
     * Items are diffed with NotificationComparator and come from the view model's paging flow,
     * which is collected in onCreate.
     */
    val pagingAdapter = NotificationAdapter(NotificationComparator);

    fun getNotifications(): ArrayList<NotificationData> {
        return notifications
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        notificationlist = ArrayList();

        back = findViewById(R.id.back)
        toolbar = findViewById(R.id.toolbar)
        readBtn = findViewById(R.id.readAllBtn)
        fbDeleteBtn = findViewById(R.id.deleteAllBtn)
        back.setOnClickListener { onBackPressed() }

        notificationViewModel =
            ViewModelProvider(this, ViewModelFactory.get()).get(
                NotificationViewModel::class.java
            )

        val notificationList = findViewById<RecyclerView>(R.id.notificationRecycler)
        notificationList.adapter = pagingAdapter;
        // collectLatest cancels the pending submitData for an older PagingData when the view model
        // emits a new one. The collection ends with the activity's lifecycle scope.
        lifecycleScope.launch {
            notificationViewModel.getFlow().collectLatest {
                pagingAdapter.submitData(it)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the detail screen reads the count again.
        call(NotificationApi().client().getCount()) {
            ok {
                unreadNotifications = this.data
            }
        };

        // Listeners are set again on each resume and replace the earlier ones.
        readBtn.setOnClickListener {
            notificationViewModel.updateNotifications()
            // With a count of 0, the view model is still asked to update, but the list is not
            // reloaded.
            if (unreadNotifications!! > 0) {
                // The collector from onCreate takes the reloaded pages.
                pagingAdapter.refresh()
            }
        }

        fbDeleteBtn.setOnClickListener {
            val text = "Smazáno vše"
            val duration = Toast.LENGTH_SHORT

            val toast = Toast.makeText(applicationContext, text, duration)

            // snapshot() holds only the items loaded so far. If it is empty, the delete, the toast
            // and closing the screen are all skipped.
            if (pagingAdapter.snapshot().isNotEmpty()) {
                notificationViewModel.deleteAll()

                toast.show()
                // After deleting, the screen closes instead of reloading the list.
                onBackPressed()
            }
        }
    }

    /**
     * Pads the toolbar's top by the top system inset so it sits below the status bar. The other
     * three paddings are kept.
     */
    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        insets?.let {
            toolbar.setPadding(
                    toolbar.paddingLeft, it.systemWindowInsetTop, toolbar.paddingRight, toolbar.paddingBottom
            )
        }
    }
}
