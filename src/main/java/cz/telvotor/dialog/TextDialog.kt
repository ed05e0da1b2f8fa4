/*
 * Builds a titleless message dialog whose background and layout come from
 * NavConfigData.userInterface, filling its title and text views and closing from its ok view;
 * showTextDialog creates, shows and returns one, and runs an optional callback on dismissal.
 */
package cz.telvotor.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import cz.telvotor.NavConfigData
import cz.telvotor.nav.R

class TextDialog(
        private val activity: Activity,
        private val title: String, private val text: String
) : Dialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window?.setBackgroundDrawableResource(NavConfigData.userInterface.dialogDefaultBackgroundResource)
        setContentView(NavConfigData.userInterface.dialogDefaultTextLayout)

        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.text).text = text
        findViewById<TextView>(R.id.ok).apply {
            setOnClickListener {
                this@TextDialog.dismiss()
            }
        }
    }
}

fun Activity.showTextDialog(
        title: String,
        text: String,
        onDismiss: (() -> Unit)? = null
): TextDialog {
    return TextDialog(this, title, text).apply {
        // The listener is attached before show(), so the callback also runs when back press or
        // outside touch dismisses the dialog.
        setOnDismissListener {
            onDismiss?.invoke()
        }
        show()
    }
}
