/*
 * Main-thread helpers: one posts a block after a delay, the other runs it at once or posts it,
 * depending on the calling thread.
 */
package cz.telvotor.uiutils

import android.os.Handler
import android.os.Looper

/**
 * Runs the block on the main thread after delayMillis.
 */
fun runDelayed(delayMillis: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, delayMillis)
}

/**
 * Runs the block at once when called on the main thread, otherwise posts it to the main looper.
 */
fun runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        Handler(Looper.getMainLooper()).post(block)
    }
}
