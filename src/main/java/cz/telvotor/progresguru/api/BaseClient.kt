/*
 * Builds a Retrofit implementation of the endpoints interface a subclass names in endpointsClazz.
 * Each client() call wires an interceptor that adds headers from UserManager, a Stetho network
 * interceptor, and a lenient Gson converter. Subclasses can override baseUrl, serializeNulls,
 * timeout and useDefaultAuthorization to change how the client is built.
 */
package cz.telvotor.progresguru.api

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.GsonBuilder
import cz.telvotor.progresguru.constants.AppConstants
import cz.telvotor.progresguru.user.UserManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * E is the Retrofit endpoints interface from endpointsClazz. Every client() call builds a
 * fresh OkHttpClient and Retrofit, with timeout in seconds for both connect and read.
 */
abstract class BaseClient<E>(
    protected open val timeout: Long = 10,
    protected open val useDefaultAuthorization: Boolean = true
) {

    /**
     * Read inside client(), so a subclass's overriding value is the one used.
     */
    open val baseUrl: String = AppConstants.apiUrl
    open val serializeNulls: Boolean = false

    fun client(): E {
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val requestBuilder = chain.request().newBuilder()

                // This flag only controls the Content-Type header; the Authorization and Device
                // headers below are added whenever a logged-in user has an access token, whatever
                // the flag says.
                if (useDefaultAuthorization) {
                    requestBuilder
                        .header("Content-Type", "application/json")
                }
                // The interceptor runs on each request, so the token used is the one current when
                // the request is sent, not when client() was called.
                UserManager.user?.accessToken?.let {
                    requestBuilder
                        .header("Authorization", "Bearer $it")
                        .header("Device", UserManager.deviceId ?: "")
                }

                chain.proceed(requestBuilder.build())
            }
            .addNetworkInterceptor(StethoInterceptor())

        val gson = GsonBuilder().setLenient()
        // Without this, Gson leaves null fields out of serialized request bodies.
        if (serializeNulls) {
            gson.serializeNulls()
        }

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson.create()))
            .client(httpClient.build())
            .build()

        return retrofit.create(endpointsClazz)
    }

    abstract val endpointsClazz: Class<E>
}
