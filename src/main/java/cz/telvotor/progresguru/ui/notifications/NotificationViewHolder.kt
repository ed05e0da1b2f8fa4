/*
 * Renders one notification row and opens its detail screen on tap. The constructor inflates the
 * row layout using the parent's layout params without attaching it. onBind fills in the title, the
 * HTML content, the date and the image, colours the row by read state, and sets a click listener
 * for the bound item. Holders are reused, so onBind sets every field and the background again each
 * time.
 */
package cz.telvotor.progresguru.ui.notifications

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.model.NotificationData
import cz.telvotor.progresguru.ui.notifications.detail.NotificationDetailActivity
import cz.telvotor.progresguru.ui.utils.CoverReplacement
import cz.telvotor.progresguru.utils.extensions.context
import cz.telvotor.uiutils.toHtml

import java.io.Serializable

import org.joda.time.DateTime

class NotificationViewHolder(
        parent: ViewGroup
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_notification_list, parent, false)) {
    private val name = itemView.findViewById<TextView>(R.id.notName)
    private val description = itemView.findViewById<TextView>(R.id.notDescription)
    private val date = itemView.findViewById<TextView>(R.id.notDate)
    private val notLayout = itemView.findViewById<LinearLayoutCompat>(R.id.notLayout)
    private var notification: NotificationData? = null;
    val cover = itemView.findViewById<ImageView>(R.id.notImage)

    enum class ClickType {
        REGULAR, MENU
    }

    fun onBind(notification: NotificationData) {
        this.notification = notification
        name.text = notification.title.toString()
        description.text = notification.content.toString().toHtml()
        // createdAt is treated as seconds and scaled to milliseconds, so 1700000000 becomes
        // 1700000000000. A missing value shows the epoch start in the default time zone.
        date.text = DateTime(1000L * (notification.createdAt ?: 0L))
                .toString("d. MM. YYYY HH:mm")

        // The image is loaded at 128 by 128 pixels. While it loads, a placeholder built from the
        // title is shown.
        Glide.with(context)
                .load(notification.image)
                .placeholder(
                        CoverReplacement(
                                notification.title,
                                context
                        )
                )

                .override(128, 128)
                .into(cover)

        // Read rows are white and unread ones get the notification background colour. Both
        // branches set a colour, so a reused holder never keeps the tint of an earlier row.
        if (notification.readAt != null) {
            notLayout.setBackgroundColor(Color.WHITE)
        } else {
            notLayout.setBackgroundColor(
              ResourcesCompat.getColor(
                context.resources,
                R.color.backgroundNotification,
                null
            )
            )
        }

        notLayout.setOnClickListener {

            // The detail screen receives the id under the key "id".
            val intentMain = Intent(context, NotificationDetailActivity::class.java)
                    .putExtra("id", notification.id as Serializable?)
            // The row turns white at once, but the bound item is not changed here. A later rebind
            // with the same data shows it as unread again.
            notLayout.setBackgroundColor(Color.WHITE)

            context.startActivity(intentMain)
        }
    }

}
