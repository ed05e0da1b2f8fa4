/*
 * Single-method callback notified with each playback state, which may be null.
 */
package cz.telvotor.progresguru.features.playing

import android.support.v4.media.session.PlaybackStateCompat

fun interface OnPlayBackChangedListener {
    fun onStateChanged(state: PlaybackStateCompat?)
}
