/*
 * Hides the soft keyboard using the focused view's window token, or the decor view's when nothing
 * has focus, since the call needs some window token.
 */
package cz.telvotor.uiutils.window

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object Keyboard {

    /**
     * Hides the soft keyboard of the activity's window.
     */
    fun hide(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
