/*
 * Declares the two nullable token slots an app's user class must provide.
 */
package cz.telvotor.api

/**
 * The tokens of the logged-in user, as the app's user class keeps them.
 */
abstract class UserInstanceData {
    abstract var accessToken: String?
    abstract var refreshToken: String?
}
