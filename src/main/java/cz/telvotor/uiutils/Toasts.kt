/*
 * Shows a toast, either from a string resource with a chosen duration or from plain text for a
 * short time.
 */
package cz.telvotor.uiutils

import android.content.Context
import android.widget.Toast

fun toast(context: Context, resId: Int, duration: Int) {
    Toast.makeText(context, resId, duration).show()
}

/**
 * A short toast.
 */
fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
