// Stand-in for MerlinsBeard of com.novoda:merlin, which Maven Central does not serve. It has only
// the members the app calls and answers them from the platform's ConnectivityManager.
package com.novoda.merlin

import android.content.Context
import android.net.ConnectivityManager

/**
 * Answers whether the device has a network connection at the moment of each call.
 */
class MerlinsBeard private constructor(private val connectivityManager: ConnectivityManager) {

    val isConnected: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected == true

    val isConnectedToWifi: Boolean
        get() = connectivityManager.activeNetworkInfo?.let {
            it.isConnected && it.type == ConnectivityManager.TYPE_WIFI
        } == true

    class Builder {
        fun build(context: Context): MerlinsBeard =
            MerlinsBeard(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    }
}
