/*
 * Registers the app's three notification channels in one call, taking their ids and names from
 * string resources.
 */
package cz.telvotor.progresguru.utils.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import cz.telvotor.progresguru.R

/**
 * Creates the app's notification channels: downloads, audio playback and messages from the
 * server. Creating a channel that already exists changes nothing, so this runs on every start.
 */
class NotificationHelper(private val context: Context) {

    /**
     * Must run before notifications are posted on these channels, since from Android 8 a
     * notification for a channel that does not exist is not shown.
     */
    fun createChannels() {
        // Channels exist only from Android 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Download progress and the playing book are silent, ongoing notifications.
        val download = NotificationChannel(
            context.getString(R.string.download_channel_id_2),
            context.getString(R.string.download_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        val audio = NotificationChannel(
            context.getString(R.string.audio_channel_id),
            context.getString(R.string.audio_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        // The same settings as NotificationService gives the channel when a message arrives.
        val notification = NotificationChannel(
            context.getString(R.string.notification_channel_id),
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // Only the messages channel gets a description and badge; the other two keep the
            // platform defaults.
            description = context.getString(R.string.notification_channel_description)
            setShowBadge(true)
        }

        // When getSystemService returns null, no channel is made and nothing reports it.
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannels(listOf(download, audio, notification))
    }
}
