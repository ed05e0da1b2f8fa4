// Stand-in for PaymentData of com.google.android.gms:play-services-wallet, which Maven Central does
// not serve. A test makes one with fromJson and hands it over with Wallet.setPaymentDataForTests.
package com.google.android.gms.wallet

import android.content.Intent

class PaymentData private constructor(private val json: String) {

    companion object {
        @JvmStatic
        fun fromJson(json: String): PaymentData = PaymentData(json)

        /**
         * The payment data a test set, or null; the intent's content is not read.
         */
        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? = Wallet.paymentData
    }
}
