/*
 * Lets a caller register handlers on a CallResponse for a Retrofit call. call enqueues the call
 * and builds the CallResponse from the response, or from null when the call failed. get runs the
 * call synchronously instead.
 */
package cz.telvotor.api

import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Enqueues the call. The block registers the ok and error handlers on the CallResponse built from
 * the response, or from no response when the call failed; the handlers then run on the UI thread.
 */
infix fun <T> Call<T>.call(block: CallResponse<T>.() -> Unit) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // invalidate is called only after block has registered the handlers on this
            // CallResponse.
            CallResponse(response, call).apply(block).invalidate()
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // A failed transport has no response, so the CallResponse gets null in its place.
            CallResponse(null, call).apply(block).invalidate()
        }
    })
}

/**
 * Same as the infix form, written as call(request) { ok {} error {} }.
 */
@JvmName("callRequest")
fun <T> call(call: Call<T>, block: CallResponse<T>.() -> Unit) {
    call.call(block)
}

/**
 * Runs the call on the caller's thread and blocks until it ends. Returns null when the request
 * could not be made at all; no handler runs and no token refresh is tried.
 */
fun <T> Call<T>.get(): CallResponse<T>? {
    return try {
        // execute blocks the calling thread until the call ends, so get belongs off the main
        // thread.
        CallResponse(execute(), this)
    } catch (e: IOException) {
        // Only IOException is turned into null; any other exception reaches the caller.
        null
    }
}
