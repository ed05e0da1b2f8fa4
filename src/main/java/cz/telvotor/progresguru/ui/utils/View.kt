/*
 * Adapts view callbacks: clicks turns a view's click listener into an Observable that emits the
 * view and clears the listener on disposal, and itemSelections forwards only selections that
 * follow a touch.
 */
package cz.telvotor.progresguru.ui.utils

import android.view.View
import android.widget.Adapter
import android.widget.AdapterView
import io.reactivex.Observable

fun <T : View> T.clicks(): Observable<T> {
	return Observable.create { s ->
		setOnClickListener { s.onNext(this) }
		s.setCancellable {
			setOnClickListener(null)
		}
	}
}

fun <T : Adapter> AdapterView<T>.itemSelections(listener: (Int) -> Unit) {
	// Set by a touch and cleared by the next selection, so selections made without a touch are
	// skipped.
	var isUserSelection = false

	setOnTouchListener { _, _ ->
		isUserSelection = true
		// Returning false leaves the touch unconsumed, so the view still handles it.
		return@setOnTouchListener false
	}

	onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
		override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
			if (isUserSelection) {
				isUserSelection = false
				listener(position)
			}
		}

		override fun onNothingSelected(parent: AdapterView<*>?) {

		}
	}
}
