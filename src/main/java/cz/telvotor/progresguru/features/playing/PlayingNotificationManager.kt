/*
 * Configures ExoPlayer's media notification for the audio service. It posts on the channel named
 * by a string resource, under AudioService's notification id. It draws its content through a
 * DescriptionAdapter over the session controller and reports notification events to the given
 * listener. The init block then binds it to the session and fixes its look.
 */
package cz.telvotor.progresguru.features.playing

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import cz.telvotor.progresguru.R
import cz.telvotor.uiutils.color

internal class PlayingNotificationManager(
    val context: Context,
    session: MediaSessionCompat,
    listener: PlayerNotificationManager.NotificationListener
) : PlayerNotificationManager(
    context,
    context.getString(R.string.audio_channel_id),
    AudioService.NOTIFICATION_ID,
    DescriptionAdapter(session.controller),
    listener,
    null,
    R.mipmap.ic_notification,
    R.drawable.ic_play,
    R.drawable.quantum_ic_pause_white_24,
    R.drawable.quantum_ic_stop_white_24,
    R.drawable.ic_fast_rewind_24px,
    R.drawable.ic_fast_forward_24px,
    R.drawable.ic_skip_previous_24px,
    R.drawable.ic_skip_next_24px,
    null
) {
    init {
        // Binding the session token lets system media controls reflect this session.
        setMediaSessionToken(session.sessionToken)
        setUseChronometer(true)
        setSmallIcon(R.mipmap.ic_notification)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        setUsePlayPauseActions(true)
        setUseStopAction(true)
        setColorized(true)
        setColor(context.color(R.color.accent))
    }
}
