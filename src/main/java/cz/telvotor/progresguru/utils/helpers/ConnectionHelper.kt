/*
 * Answers connectivity questions through the Merlin library. It also shows a yes/no dialog that
 * runs a caller-supplied action only when the user confirms.
 */
package cz.telvotor.progresguru.utils.helpers

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.novoda.merlin.MerlinsBeard

import cz.telvotor.progresguru.R

class ConnectionHelper(val context: Context) {

    /**
     * A new MerlinsBeard is built on every call, so each result reflects the connection state at
     * the moment of the call.
     */
    fun isWifiConnected(): Boolean = MerlinsBeard.Builder().build(context).isConnectedToWifi

    fun isConnected(): Boolean = MerlinsBeard.Builder().build(context).isConnected

    fun showWifiDialog(
        onYes: () -> Unit
    ): AlertDialog {
        return AlertDialog.Builder(context)
            .setTitle(R.string.wifi_dialog_title)
            .setMessage(context.getString(R.string.wifi_dialog_message))
            .setNegativeButton(R.string.no) { di: DialogInterface, _ ->
                di.dismiss()
            }
            .setPositiveButton(R.string.yes) { di, _ ->
                onYes()
                di.dismiss()
            }
            .show()
    }
}
