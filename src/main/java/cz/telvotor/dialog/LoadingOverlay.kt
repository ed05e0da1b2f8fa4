/*
 * Shows a full-screen, translucent, non-cancelable loading dialog styled by R.style.LoadingDialog,
 * with its layout taken from NavConfigData.userInterface on each show.
 */
package cz.telvotor.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.PixelFormat
import android.view.ViewGroup
import cz.telvotor.NavConfigData
import cz.telvotor.nav.R

class LoadingOverlay constructor(context: Context) : Dialog(context, R.style.LoadingDialog) {
    override fun show() {
        val w = window
        if (w != null) {
            super.show()
            // Layout and format are set after super.show(), and only when a window exists.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            w.setFormat(PixelFormat.TRANSLUCENT)
        }
        setContentView(NavConfigData.userInterface.dialogDefaultLoadingLayout)
        setCancelable(false)
    }
}
