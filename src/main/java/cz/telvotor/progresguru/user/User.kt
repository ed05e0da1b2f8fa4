/*
 * Holds a signed-in user's tokens, login hash and email as UserInstanceData.
 */
package cz.telvotor.progresguru.user

import cz.telvotor.api.UserInstanceData

data class User(
    override var accessToken: String? = null,
    override var refreshToken: String? = null,
    var hash: String? = null,
    var email: String? = null
) : UserInstanceData()
