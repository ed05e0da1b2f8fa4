/*
 * Declares the authentication calls of the backend as a Retrofit interface and hands that
 * interface to BaseClient through endpointsClazz. Each method builds a Call that does nothing
 * until it is executed or enqueued. Request bodies are the request data classes sent as JSON, and
 * every login variant, refresh included, answers with the same LoginResponse shape.
 */
package cz.telvotor.progresguru.api.endpoints

import cz.telvotor.progresguru.api.BaseClient
import cz.telvotor.progresguru.api.request.CheckHashRequest
import cz.telvotor.progresguru.api.request.CheckLoginRequest
import cz.telvotor.progresguru.api.request.EmailRequest
import cz.telvotor.progresguru.api.request.LoginRequest
import cz.telvotor.progresguru.api.request.RefreshRequest
import cz.telvotor.progresguru.api.request.TokenRequest
import cz.telvotor.progresguru.api.response.CheckHashResponse
import cz.telvotor.progresguru.api.response.CheckLoginResponse
import cz.telvotor.progresguru.api.response.LoginResponse

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * The constructor parameter defaults to the Endpoints class, so AuthApi() can be built with no
 * arguments.
 */
class AuthApi(
    override val endpointsClazz: Class<Endpoints> = Endpoints::class.java
) : BaseClient<AuthApi.Endpoints>() {

    interface Endpoints {
        /**
         * Uses PUT, unlike the POST calls below, and asks for Unit, so no response model is built
         * from the reply.
         */
        @PUT("forgotten-password")
        fun restorePassword(
            @Body payload: EmailRequest
        ): Call<Unit>

        @POST("v2/app/login")
        fun login(
            @Body payload: LoginRequest
        ): Call<LoginResponse>

        @POST("v2/app/login/facebook")
        fun loginFacebook(
            @Body payload: TokenRequest
        ): Call<LoginResponse>

        @POST("v2/app/login/google")
        fun loginGoogle(
            @Body payload: TokenRequest
        ): Call<LoginResponse>

        @POST("v2/app/login/refresh")
        fun refresh(
            @Body payload: RefreshRequest
        ): Call<LoginResponse>

        @POST("v2/app/login/check")
        fun checkLogin(
            @Body payload: CheckLoginRequest
        ): Call<CheckLoginResponse>

        @POST("v2/app/login/check-hash")
        fun checkHash(
            @Body payload: CheckHashRequest
        ): Call<CheckHashResponse>
    }
}
