/*
 * Wraps a failed or missing Retrofit response and checks device connectivity through Merlin on
 * demand.
 */
package cz.telvotor.api

import android.content.Context
import com.novoda.merlin.MerlinsBeard
import retrofit2.Response

@Suppress("unused")
class ErrorResponse<T>(val response: Response<T>?) {

    fun noInternet(context: Context) =
        !MerlinsBeard.Builder().build(context).isConnected

    internal fun invalidate() {

    }
}
