// Stand-in for PaymentDataRequest of com.google.android.gms:play-services-wallet, which Maven
// Central does not serve. It only keeps the request JSON.
package com.google.android.gms.wallet

class PaymentDataRequest private constructor(private val json: String) {

    companion object {
        @JvmStatic
        fun fromJson(json: String): PaymentDataRequest = PaymentDataRequest(json)
    }
}
