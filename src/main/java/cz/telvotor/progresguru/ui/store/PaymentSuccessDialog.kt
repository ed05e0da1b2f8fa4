/*
 * Shows a fixed Czech alert after a successful payment, with an OK button that only closes it.
 */
package cz.telvotor.progresguru.ui.store

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import cz.telvotor.progresguru.R

/**
 * Tells the user that the GoPay payment went through. Built on the activity, because a dialog
 * needs an activity's window.
 */
class PaymentSuccessDialog(private val activity: Activity) {

    fun show() {
        // Each call builds and shows a new dialog. Nothing keeps a reference to it, so only its
        // button or the user can close it.
        AlertDialog.Builder(activity)
            .setTitle("Platba proběhla úspěšně")
            .setMessage("Děkujeme za nákup. Audioknihu najdete ve své knihovně.")
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
