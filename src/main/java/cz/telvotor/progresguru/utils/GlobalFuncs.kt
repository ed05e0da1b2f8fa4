/*
 * Builds a device label as the model followed by the brand in parentheses.
 */
package cz.telvotor.progresguru.utils

import android.os.Build

fun getDeviceName(): String {
    return "${Build.MODEL} (${Build.BRAND})"
}
