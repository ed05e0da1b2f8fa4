/*
 * Callbacks through which GooglePayHelper reports readiness and payment failures.
 */
package cz.telvotor.progresguru.googlepay

interface GooglePayListener {
    fun onGooglePayReady()
    fun onGooglePayNotAvailable()
    fun onFailure(throwable: Throwable)
}
