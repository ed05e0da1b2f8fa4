/*
 * Extensions for text fields: one climbs the view tree from a Material edit field to the
 * TextInputLayout above it, and one turns the keyboard's Done action into a callback.
 */
package cz.telvotor.uiutils.views.input

import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * The TextInputLayout that holds this field, found among its parents; throws when there is none.
 */
fun TextInputEditText.getInputLayout(): TextInputLayout {
    var layout: ViewParent = parent
    // The loop climbs past any number of containers between the field and its layout, not just the
    // direct parent.
    while (layout !is TextInputLayout) {
        layout = layout.parent
    }
    return layout
}

/**
 * Runs the block when the keyboard's Done action is pressed in this field.
 */
fun EditText.onImeDoneClicked(block: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            block()
            // Returning true marks Done as handled, so the platform's own Done handling is
            // skipped; other actions return false and keep theirs.
            true
        } else {
            false
        }
    }
}
