/*
 * Turns incoming Firebase data messages into a high-importance notification that opens
 * NotificationDetailActivity, and sends refreshed registration tokens to the server.
 * onMessageReceived drops the message while Car.isConnected is true. Otherwise it builds the
 * intent and wraps it in a PendingIntent, makes sure the channel exists on Android 8 and later,
 * and posts the notification. It then sends a broadcast. Title and body are read from the
 * message's data map, so a message without those keys shows a notification with no text.
 */
package cz.telvotor.progresguru.features.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import cz.telvotor.api.call
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.endpoints.NotificationApi
import cz.telvotor.progresguru.api.request.FbTokenRequest
import cz.telvotor.progresguru.features.playing.Car
import cz.telvotor.progresguru.ui.notifications.detail.NotificationDetailActivity

/**
 * Service pro zpracování FireBase notifikací
 */
class NotificationService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "Firebase"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Nepříjmout notifikaci pokud je mobil připojen k autu
        if (Car.isConnected) return

        Log.d(TAG, "From: ${remoteMessage.from}")

        // Příprava předání parametrů
        val intent = Intent(this, NotificationDetailActivity::class.java)
        // With CLEAR_TOP, any activities above an existing detail screen in the task are closed
        // when the notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A missing or non-numeric notification_id leaves the id out, and the detail screen closes.
        remoteMessage.data["notification_id"]?.toIntOrNull()?.let { intent.putExtra("id", it) }
        // Android 12 and later require a PendingIntent to state its mutability, so FLAG_IMMUTABLE
        // is added only there. Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse
        // one PendingIntent and overwrite its extras.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // Ruční vytvoření notifikačního kanálu kvůli péči o verzi androidu 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset what the user changed, so
            // this can run on every message.
            val channel = NotificationChannel(
                getString(R.string.notification_channel_id),
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = getString(R.string.notification_channel_description)
            channel.setShowBadge(true)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        // On Android 8 and later the channel decides the sound, so this only takes effect on older
        // versions.
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mBuilder =
            NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setContentTitle(remoteMessage.data["title"])
                .setContentText(remoteMessage.data["body"])
                .setSmallIcon(R.mipmap.notifikace_white)
                .setChannelId(getString(R.string.notification_channel_id))
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        Log.d("klic", remoteMessage.toString())
        with(NotificationManagerCompat.from(this)) {
            // The fixed id 0 makes each new notification replace the previous one instead of
            // adding another.
            notify(0, mBuilder.build())
        }

        // Sent after posting, with no extras, to receivers registered for the action
        // newNotification.
        sendBroadcast(Intent("newNotification"))
    }

    //Sending Token to API on regeneration
    override fun onNewToken(s: String) {
        super.onNewToken(s)
        // The token goes out with the platform value android, and the empty callback ignores the
        // result.
        call(NotificationApi().client().checkFbToken(FbTokenRequest(s, "android"))) {
        }
    }
}
