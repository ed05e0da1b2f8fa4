/*
 * Single shared sleep timer that pauses playback through an AudioConnection after a chosen delay
 * and formats the time left for display. set cancels any earlier timer and then schedules a new
 * one on a background Timer thread. When that task fires, it clears enabled, pauses the presenter
 * and drops the timer. Passing enable as false just stops a running countdown.
 */
package cz.telvotor.progresguru.utils

import cz.telvotor.progresguru.features.playing.AudioConnection

import java.util.Timer
import java.util.TimerTask

object StopTimer {

    var enabled = false

    private var timer: Timer? = null
    private var time = 0L

    fun set(presenter: AudioConnection, enable: Boolean, millis: Long) {
        cancel()
        enabled = enable
        if (!enabled) return
        timer = Timer()
        time = (System.currentTimeMillis() + millis)
        timer?.schedule(object : TimerTask() {
            override fun run() {
                enabled = false
                presenter.pause()
                StopTimer.cancel()
            }
        }, millis)
    }

    fun cancel() {
        timer?.cancel()
        timer = null
    }

    fun get(): Long {
        return time - System.currentTimeMillis()
    }

    /**
     * Minutes get one added, so the shown value rounds up. For example, 5,400 s left gives hours 1
     * and "1:31", and 59 s left gives "1min". When not enabled, the text is empty.
     */
    val formattedText: String get() {
        return if (enabled) {
            val seconds = get() / 1000
            val hours = (seconds / 60 / 60).toInt()

            if (hours == 0) {
                "${((seconds.toInt() / 60) % 60) + 1}min"
            } else {
                val minutes = "%02d".format(((seconds.toInt() / 60) % 60) + 1)
                "$hours:$minutes"
            }

        } else {
            ""
        }
    }
}
