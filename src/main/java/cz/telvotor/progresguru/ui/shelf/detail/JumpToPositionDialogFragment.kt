/*
 * Dialog that seeks the shared player to a time chosen on hour, minute and second pickers. It
 * splits the current position into picker values. On confirm it adds the picked parts back up in
 * milliseconds, caps the sum at the chapter's length and passes it to seekTo.
 */
package cz.telvotor.progresguru.ui.shelf.detail

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import cz.telvotor.progresguru.features.playing.AudioConnection
import cz.telvotor.progresguru.viewModels.ViewModelFactory

import java.util.concurrent.TimeUnit

/**
 * Lets the user pick a time in the playing chapter and seeks the player there. The pickers start
 * at the current position.
 */
class JumpToPositionDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "JumpToPositionDialogFragment"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The factory hands out one AudioConnection, so this is the one the activity plays with.
        val audioConnection =
            ViewModelProvider(requireActivity(), ViewModelFactory.get())[AudioConnection::class.java]

        // Both in milliseconds. Without a playing chapter there is no end to keep within.
        val duration = audioConnection.chapter.value?.duration
        // A missing position starts all pickers at zero.
        val position = audioConnection.position.value ?: 0L

        // The hours range ends at the chapter's full hours. A 1 h 20 min chapter (4,800,000 ms)
        // gives max 1; with no duration the max is 0.
        val hoursPicker = picker(
            TimeUnit.MILLISECONDS.toHours(duration ?: 0L).toInt(),
            TimeUnit.MILLISECONDS.toHours(position).toInt()
        )
        // Minutes and seconds show two digits, as the played time does; hours are not padded.
        val minutesPicker = picker(59, (TimeUnit.MILLISECONDS.toMinutes(position) % 60).toInt())
            .apply { setFormatter { String.format("%02d", it) } }
        // Each picker takes the remainder within its unit. A position of 3,725,000 ms gives hours
        // 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5.
        val secondsPicker = picker(59, (TimeUnit.MILLISECONDS.toSeconds(position) % 60).toInt())
            .apply { setFormatter { String.format("%02d", it) } }

        // Hours are shown only for a chapter of an hour or more, as in BookActivity.formatTime.
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // A hidden hours picker has max 0, so its value is 0 and adds nothing to the sought
            // time.
            if (hoursPicker.maxValue > 0) {
                addView(hoursPicker)
                addView(separator())
            }
            addView(minutesPicker)
            addView(separator())
            addView(secondsPicker)
        }

        // The sum is capped at the duration. In a 25-minute chapter (1,500,000 ms), picking 40:00
        // gives 2,400,000 ms, which is sent as 1,500,000.
        return AlertDialog.Builder(requireContext())
            .setTitle("Přejít na čas")
            .setView(layout)
            .setPositiveButton("Přejít") { _, _ ->
                val time = TimeUnit.HOURS.toMillis(hoursPicker.value.toLong()) +
                        TimeUnit.MINUTES.toMillis(minutesPicker.value.toLong()) +
                        TimeUnit.SECONDS.toMillis(secondsPicker.value.toLong())
                // A time past the chapter's end seeks to its end.
                audioConnection.seekTo(duration?.let { time.coerceAtMost(it) } ?: time)
            }
            .setNegativeButton("Zrušit", null)
            .create()
    }

    /**
     * The range is set before value, since the picker fits value into its range when it is
     * assigned.
     */
    private fun picker(max: Int, value: Int) = NumberPicker(requireContext()).apply {
        minValue = 0
        maxValue = max
        this.value = value
    }

    private fun separator() = TextView(requireContext()).apply {
        text = ":"
    }
}
