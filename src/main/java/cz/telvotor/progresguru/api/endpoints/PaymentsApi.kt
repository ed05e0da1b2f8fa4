/*
 * Exposes the single order-creation call, posting a GoPayRequest to v1/orders and reading back a
 * GoPayResponse.
 */
package cz.telvotor.progresguru.api.endpoints

import cz.telvotor.progresguru.api.BaseClient
import cz.telvotor.progresguru.api.request.GoPayRequest
import cz.telvotor.progresguru.api.response.GoPayResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

class PaymentsApi : BaseClient<PaymentsApi.Endpoints>() {

    override val endpointsClazz: Class<Endpoints>
        get() = Endpoints::class.java

    /**
     * This is the only client in this set that overrides serializeNulls, which matters because
     * GoPayRequest carries many nullable fields.
     */
    override val serializeNulls: Boolean
        get() = true

    interface Endpoints {
        @POST("v1/orders")
        fun createPayment(
            @Body payload: GoPayRequest
        ): Call<GoPayResponse>
    }
}
