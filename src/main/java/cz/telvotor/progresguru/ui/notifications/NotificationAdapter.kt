/*
 * Binds paged notifications into rows. Each row gets a new NotificationViewHolder, and binding
 * passes the item at that position to its onBind.
 */
package cz.telvotor.progresguru.ui.notifications

import android.view.ViewGroup

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil

import cz.telvotor.progresguru.model.NotificationData

class NotificationAdapter(diffCallback: DiffUtil.ItemCallback<NotificationData>) :
        PagingDataAdapter<NotificationData, NotificationViewHolder>(diffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        NotificationViewHolder(parent)

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // getItem can return null for an unloaded placeholder, but here the item is taken as
        // non-null.
        val notificationObject = getItem(position)
        holder.onBind(notificationObject!!)
    }
}
