/*
 * Holds one process-wide car-connection flag, with static accessors for Java.
 */
package cz.telvotor.progresguru.features.playing

object Car {
    @JvmStatic
    var isConnected: Boolean = false
}
