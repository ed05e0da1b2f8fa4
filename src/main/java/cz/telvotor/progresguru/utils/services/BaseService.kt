/*
 * Base for started services that cannot be bound. It adds a helper that builds a pending intent
 * which opens a given activity.
 */
package cz.telvotor.progresguru.utils.services

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import cz.telvotor.nav.elements.BaseActivity

abstract class BaseService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The activity starts in a new task, and any existing task is cleared. Request code 0 means
     * repeated calls for the same activity resolve to the same PendingIntent.
     */
    protected inline fun <reified A : BaseActivity> createPendingIntent(): PendingIntent {
        val notificationIntent = Intent(applicationContext, A::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // From Android 12 a PendingIntent must declare its mutability, so it is marked immutable
        // there. Older versions get no flags.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                applicationContext,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                applicationContext,
                0,
                notificationIntent,
                0
            )
        }
    }
}
