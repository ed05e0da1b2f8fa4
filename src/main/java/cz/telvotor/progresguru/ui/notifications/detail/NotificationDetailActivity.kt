/*
 * Shows one notification fetched by the id passed in the intent. onCreate reads the id, binds the
 * views, wires the action and back buttons, then calls loadNotification. On success,
 * loadNotification fills the title, HTML content, button text and cover image, and keeps the
 * fetched NotificationData in `notification`. The action button reads that field to choose between
 * a store detail screen and a browser. A 401 response triggers a refresh and then either a retry
 * or closing the screen, while window insets pad the toolbar top and the bottom bar.
 */
package cz.telvotor.progresguru.ui.notifications.detail

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import cz.telvotor.api.call
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.Refresher
import cz.telvotor.progresguru.api.endpoints.NotificationApi
import cz.telvotor.progresguru.constants.AppConstants
import cz.telvotor.progresguru.model.NotificationData
import cz.telvotor.progresguru.ui.store.StoreDetailActivity
import cz.telvotor.uiutils.toHtml
import kotlinx.coroutines.launch

class NotificationDetailActivity : BaseActivity(R.layout.activity_notification_detail, ActivityConfig.TRANSPARENT_LIGHT) {

    lateinit var data: ViewGroup
    lateinit var title: TextView
    lateinit var description: TextView
    lateinit var cover: ImageView
    lateinit var urlButton: MaterialButton
    private lateinit var back: View
    private lateinit var toolbar: Toolbar
    private lateinit var contentLayout: ViewGroup

    /**
     * Null until a detail response arrives; clicks before then fall through to openWeb with the
     * default web URL.
     */
    var notification: NotificationData? = null

    private var notificationId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "id" extra yields -1. onBackPressed does not return from onCreate, so view
        // setup below still runs.
        notificationId = this.intent.getIntExtra("id", -1)
        if (notificationId == -1) {
            onBackPressed()
        }

        this.toolbar = findViewById(R.id.toolbar)
        this.title = findViewById(R.id.title)
        this.back = findViewById(R.id.back)
        this.description = findViewById(R.id.description)
        this.data = findViewById(R.id.data)
        this.cover = findViewById(R.id.covernot)
        this.urlButton = findViewById(R.id.btnUrl)
        this.contentLayout = findViewById(R.id.downloadBar)

        urlButton.setOnClickListener {
            // "BUTTON_APP" with a slug opens the store screen for that slug. Any other type, a
            // missing slug, or nothing loaded yet opens a URL in a browser.
            when(notification?.attributes?.type) {
                "BUTTON_APP" -> {
                    val slug = notification?.attributes?.slug
                    if(slug != null) {
                        startActivity(
                            Intent(
                                this,
                                StoreDetailActivity::class.java
                            ).putExtra("slug", slug)
                        )
                    }
                    else {
                        openWeb()
                    }
                }
                else -> {
                    openWeb()
                }
            }
        }

        back.setOnClickListener {
            onBackPressed()
        }

        // A closing screen asks for nothing.
        if (notificationId != -1) loadNotification()

    }

    private fun openWeb() {
        // Uses AppConstants.webUrl whenever the notification or its target is null.
        val url = if(notification?.attributes?.target != null) notification?.attributes?.target else AppConstants.webUrl
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    fun loadNotification() {
        // A null id is sent as -1. Inside ok, `this.notification` is the response's field, so the
        // activity's own property must be set through the qualified `this@` reference.
        call(NotificationApi().client().getDetail(notificationId ?: -1)) {
            ok {
                // The data group is made visible only after a successful load.
                data.visibility = View.VISIBLE
                title.text = this.notification.title
                description.text = this.notification.content.toHtml()
                urlButton.text = this.notification.attributes?.text
                this@NotificationDetailActivity.notification = this.notification

                Glide.with(this@NotificationDetailActivity)
                    .load(this.notification.image)
                    .into(cover)
            }
            error {
                // Only a 401 code is acted on here; other codes, or an error without a response,
                // do nothing in this handler.
                when (this.response?.code()) {
                    401 -> {
                        val refresher = Refresher(this@NotificationDetailActivity)
                        lifecycleScope.launch {
                            // The refresh result decides the outcome: on success the whole load
                            // runs again from the start, otherwise the screen closes.
                            if (refresher.refresh()) {
                                loadNotification()
                            } else {
                                onBackPressed()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        // Null insets change nothing. The toolbar takes the top system inset and contentLayout
        // takes the bottom one, with all other padding kept.
        insets?.let {
            toolbar.setPadding(
                toolbar.paddingLeft,
                it.systemWindowInsetTop,
                toolbar.paddingRight,
                toolbar.paddingBottom
            )

            contentLayout.setPadding(
                contentLayout.paddingLeft,
                contentLayout.paddingTop,
                contentLayout.paddingRight,
                insets.systemWindowInsetBottom
            )
        }
    }

}
