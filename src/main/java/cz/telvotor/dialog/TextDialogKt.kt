@file:JvmName("TextDialogKt")

package cz.telvotor.dialog

import android.app.Activity

fun Activity.showTextDialog(
        title: String,
        text: String,
        onDismiss: (() -> Unit)? = null
): TextDialog {
    // The listener is attached before show(), and the returned dialog is already showing.
    return TextDialog(this, title, text).apply {
        setOnDismissListener {
            onDismiss?.invoke()
        }
        show()
    }
}
