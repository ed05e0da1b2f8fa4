/*
 * Holds the api library's settings in one shared Api instance, which an app fills in at startup
 * and the call handling reads.
 */
package cz.telvotor

import cz.telvotor.api.TokenRefresher

/**
 * Configuration of the api library. Nothing is set by default: without a tokenRefresher every
 * failed call goes straight to its error handler.
 */
object ApiConfigData {

    val api = Api()

    class Api {
        // Asked for a new access token when a call answers with its codeUnauthorized.
        var tokenRefresher: TokenRefresher? = null

        // Runs on the UI thread when the refresher could not get a new token.
        var onRefreshFailed: (() -> Unit)? = null
    }
}
