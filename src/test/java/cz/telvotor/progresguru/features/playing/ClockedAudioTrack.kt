/*
 * Shadows AudioTrack so that its playback head moves with the Robolectric clock. play notes when
 * it started, and pause adds the time since then to playedMs. flush restarts the count, and
 * getPlaybackHeadPosition reports no more frames than that time allows.
 */
package cz.telvotor.progresguru.features.playing

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Robolectric's AudioTrack plays each sound the moment it is written, so ExoPlayer would run
 * through a chapter at once. This one plays at the track's sample rate by the clock that the test
 * advances, as a device plays in real time.
 */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var playingSince: Long? = null

    /**
     * Time played before the last pause, plus the time since play while the track is playing;
     * uptimeMillis is the clock the tests advance.
     */
    private fun elapsedMs() = playedMs + (playingSince?.let { SystemClock.uptimeMillis() - it } ?: 0L)

    @Implementation
    override fun play() {
        super.play()
        playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun pause() {
        playedMs = elapsedMs()
        playingSince = null
        // Calls AudioTrack's own pause past this shadow, so the real object's state changes too.
        reflector(AudioTrackReflector::class.java, track).pause()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0L
        // A playing track keeps playing with its count restarted from now; a paused one stays
        // paused.
        playingSince = playingSince?.let { SystemClock.uptimeMillis() }
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsedMs() * track.sampleRate / 1000).toInt()

    @ForType(AudioTrack::class)
    private interface AudioTrackReflector {
        @Direct
        fun pause()
    }
}
