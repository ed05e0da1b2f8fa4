/*
 * Tells a list's DiffUtil which notification rows are the same item and when one must be redrawn.
 */
package cz.telvotor.progresguru.ui.notifications

import androidx.recyclerview.widget.DiffUtil

import cz.telvotor.progresguru.model.NotificationData

/**
 * Notifications are matched by id; a matched row is rebound only when the old and new items are
 * not equal, e.g. after it was read.
 */
object NotificationComparator : DiffUtil.ItemCallback<NotificationData>() {
    override fun areItemsTheSame(oldItem: NotificationData, newItem: NotificationData): Boolean {
        // A changed id counts as a removal plus an insertion, not as an update.
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: NotificationData, newItem: NotificationData): Boolean {
        return oldItem == newItem
    }
}
