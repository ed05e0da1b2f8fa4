/*
 * Sets ExoPlayer playback speed, keeping pitch at its normal 1f.
 */
package cz.telvotor.progresguru.features.playing

import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.SimpleExoPlayer

fun SimpleExoPlayer.setPlaybackSpeed(speed: Float) {
    playbackParameters = PlaybackParameters(speed, 1f)
}
