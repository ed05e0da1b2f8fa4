/*
 * Routes a finished Retrofit call to the caller's success or error handler, running both on the UI
 * thread. Callers register handlers with ok and error, and invalidate then picks a branch. A 2xx
 * status with a body goes to ok. A failure that matches the configured token refresher gets a new
 * token and a retry. Any other failure is wrapped in an ErrorResponse.
 */
package cz.telvotor.api

import cz.telvotor.ApiConfigData
import cz.telvotor.uiutils.runDelayed
import cz.telvotor.uiutils.runOnUiThread
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

@Suppress("unused")
class CallResponse<T>(private val response: Response<T>?, private val call: Call<T>) {

    /**
     * Set by ok. Each call to ok replaces the previous handler.
     */
    private var onOk: ((T) -> Unit)? = null

    private var onError: ((ErrorResponse<T>) -> Unit)? = null

    val body: T? = response?.body()

    /**
     * Falls back to -1 when there is no response at all.
     */
    val code: Int = response?.code() ?: -1

    val errorBody: ResponseBody? = response?.errorBody()

    /**
     * Only the first branch needs both a 2xx status and a non-null body. A 204 with no body goes
     * down the error path.
     */
    internal fun invalidate() {
        // A null response gives 0 here, so it never counts as success.
        if ((response?.code() ?: 0) in 200..299
            && response?.body() != null
        ) {
            runOnUiThread {
                onOk?.run { this(response.body()!!) }
            }
        } else {
            // Refresh only when a refresher exists, the status equals its unauthorized code, and
            // the request's Authorization header lacks Bearer.
            if (ApiConfigData.api.tokenRefresher != null && ApiConfigData.api.tokenRefresher?.codeUnauthorized?.equals(
                    response?.code() ?: -1) == true && call.request().header("Authorization")?.contains("Bearer") != true
            ) {
                ApiConfigData.api.tokenRefresher?.run {
                    getNewAccessTokenAndSave { success ->
                        if (success) {
                            // Retry the request with the refreshed token
                            runDelayed(500) {
                                // Clone because a Retrofit Call instance can execute only once.
                                // The retry's results go to this object's handlers.
                                call.clone().apply {
                                    call(this) {
                                        ok {
                                            runOnUiThread {
                                                this@CallResponse.onOk?.run {
                                                    this(this@ok)
                                                }
                                            }
                                        }
                                        error {
                                            runOnUiThread {
                                                this@CallResponse.onError?.run {
                                                    this(this@error)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // When the refresh fails, neither ok nor error is called, only the
                            // global onRefreshFailed.
                            runOnUiThread {
                                ApiConfigData.api.onRefreshFailed?.run {
                                    this()
                                }
                            }
                        }
                    }
                }
            } else {
                // The wrapper is built once and shared between the error handler and its own
                // invalidate.
                ErrorResponse(response).also { error ->
                    runOnUiThread {
                        onError?.run {
                            this(error)
                        }
                    }
                    error.invalidate()
                }
            }
        }
    }

    fun ok(block: (T.() -> Unit)) {
        onOk = block
    }

    fun error(block: (ErrorResponse<T>.() -> Unit)) {
        onError = block
    }
}
