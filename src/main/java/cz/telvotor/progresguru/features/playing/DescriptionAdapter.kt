/*
 * Feeds the playback notification its tap intent, title, text and large icon, all read from the
 * media session controller rather than from the player argument. Missing metadata yields an empty
 * title and text and no icon.
 */
package cz.telvotor.progresguru.features.playing

import android.app.PendingIntent
import android.graphics.Bitmap
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

internal class DescriptionAdapter(
    private val controller: MediaControllerCompat
) : PlayerNotificationManager.MediaDescriptionAdapter {

    override fun createCurrentContentIntent(player: Player): PendingIntent? {
        return controller.sessionActivity
    }

    override fun getCurrentContentTitle(player: Player): CharSequence {
        return controller.metadata?.description?.title?.toString() ?: ""
    }

    override fun getCurrentContentText(player: Player): CharSequence? {
        return controller.metadata?.description?.subtitle ?: ""
    }

    override fun getCurrentLargeIcon(
        player: Player,
        callback: PlayerNotificationManager.BitmapCallback
    ): Bitmap? {
        // The bitmap is returned directly from the metadata, or null when no album art is stored.
        return controller.metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
    }
}
