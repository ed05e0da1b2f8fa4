/*
 * Renews the session: refresh() sends the stored refresh token through AuthApi on the IO
 * dispatcher with a blocking execute(). On success it stores the new tokens in UserManager along
 * with the current email.
 */
package cz.telvotor.progresguru.api

import android.util.Log
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.api.endpoints.AuthApi
import cz.telvotor.progresguru.api.request.RefreshRequest
import cz.telvotor.progresguru.user.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Refresher(private val activity: BaseActivity) {
    suspend fun refresh(): Boolean {
        return withContext(Dispatchers.IO) {
            val response = AuthApi().client().refresh(RefreshRequest(refreshToken = UserManager.user?.refreshToken)).execute()
            if (response.isSuccessful) {
                Log.d("authlog", "refresh success")
                val authResponse = response.body()
                // If the body is null, login receives null tokens.
                UserManager.login(authResponse?.accessToken, authResponse?.refreshToken, UserManager.user?.email)
            } else {
                // The caller logs out (or closes its screen) when false is returned.
                Log.d("authlog", "refresh not success")
            }
            // The result follows the HTTP success status, not whether the body actually held
            // tokens.
            response.isSuccessful
        }
    }

    fun refresh(onRefresh: () -> Unit) {

    }
}
