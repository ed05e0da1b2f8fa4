package cz.telvotor.api

/**
 * Gets a new access token when a call is refused with codeUnauthorized. CallResponse then repeats
 * the refused call once.
 */
interface TokenRefresher {

    // HTTP status that means the access token has expired.
    val codeUnauthorized: Int

    /**
     * Stores the new token where the calls read it from, then reports success to the callback.
     */
    fun getNewAccessTokenAndSave(callback: (Boolean) -> Unit)
}
