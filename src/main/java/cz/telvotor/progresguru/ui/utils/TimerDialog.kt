/*
 * Shows a dialog with hour and minute pickers for the stop timer, prefilled from StopTimer when it
 * is enabled. OK passes the picked duration to StopTimer.set with true, Cancel passes it with
 * false, and both then close the dialog.
 */
package cz.telvotor.progresguru.ui.utils

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.NumberPicker
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.features.playing.AudioConnection
import cz.telvotor.progresguru.utils.StopTimer
import java.util.concurrent.TimeUnit

class TimerDialog(context: Context, private val audioConnection: AudioConnection) : Dialog(context) {

	private lateinit var okButton: Button
	private lateinit var cancelButton: Button

	private lateinit var hoursPicker: NumberPicker
	private lateinit var minutesPicker: NumberPicker

	init {
		setContentView(R.layout.dialog_timer)

		cancelButton = findViewById(R.id.cancel)
		okButton = findViewById(R.id.ok)

		hoursPicker = findViewById(R.id.hours)
		minutesPicker = findViewById(R.id.minutes)

		hoursPicker.minValue = 0
		// Hours run up to 24, so the longest choice is 24 h 59 min.
		hoursPicker.maxValue = 24

		minutesPicker.minValue = 0
		minutesPicker.maxValue = 59

		if (StopTimer.enabled) {
			// The division by 1000 treats the value from get() as milliseconds.
			val seconds = (StopTimer.get() / 1000)
			// One minute is added so a partly elapsed minute counts whole. For example, 5 399 s
			// gives 89 + 1 = 90 min, so minutes shows 30 and hours shows 1.
			minutesPicker.value = (seconds.toInt() / 60 + 1) % 60
			// Hours use the same rounded-up minute count, so 3 570 s gives 60 min, which shows as
			// 1 h 0 min.
			hoursPicker.value = (seconds.toInt() / 60 + 1) / 60
		}

		okButton.setOnClickListener {
			StopTimer.set(audioConnection, true, getValues())
			dismiss()
		}

		cancelButton.setOnClickListener {
			StopTimer.set(audioConnection, false, getValues())
			dismiss()
		}
	}

	private fun getValues(): Long {
		// For example, 1 h 30 min gives 3 600 000 + 1 800 000 = 5 400 000 ms.
		return TimeUnit.HOURS.toMillis(hoursPicker.value.toLong()) + TimeUnit.MINUTES.toMillis(minutesPicker.value.toLong())
	}
}
