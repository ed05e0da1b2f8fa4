/*
 * Checks StopTimer.formattedText after set: minutes round up, an hour or more shows as
 * hours:minutes, and a disabled timer gives empty text; cancel after each test stops the timer.
 */
package cz.telvotor.progresguru.utils

import cz.telvotor.progresguru.features.playing.audioConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StopTimerTest {

    @After
    fun cancel() = StopTimer.cancel()

    private fun textFor(milliseconds: Long, enable: Boolean = true): String {
        StopTimer.set(audioConnection, enable, milliseconds)
        return StopTimer.formattedText
    }

    @Test
    fun textRoundsTheMinutesUp() {
        assertEquals("1min", textFor(59_000))
        assertEquals("2min", textFor(90_000))
        // 3,700,000 ms is 61 min 40 s, which rounds up to 62 minutes and shows as 1:02.
        assertEquals("1:02", textFor(3_700_000))
        assertEquals("", textFor(90_000, enable = false))
    }
}
