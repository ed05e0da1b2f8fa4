// Stand-in for Wallet of com.google.android.gms:play-services-wallet, which Maven Central does not
// serve. Without Google Pay the stand-in's client is never ready to pay and gives no payment data,
// unless a test says otherwise through setReadyToPayForTests / setPaymentDataForTests.
package com.google.android.gms.wallet

import android.app.Activity

object Wallet {

    @Volatile
    internal var readyToPay = false

    @Volatile
    internal var paymentData: PaymentData? = null

    /**
     * The activity is ignored here, while the real Wallet builds the client on it.
     */
    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions): PaymentsClient = PaymentsClient(options)

    /**
     * For tests only: makes PaymentsClient.isReadyToPay answer ready (true) or not ready (false,
     * the default).
     */
    @JvmStatic
    fun setReadyToPayForTests(ready: Boolean) {
        readyToPay = ready
    }

    /**
     * For tests only: the payment data that PaymentsClient.loadPaymentData and
     * PaymentData.getFromIntent give; null (the default) means none.
     */
    @JvmStatic
    fun setPaymentDataForTests(data: PaymentData?) {
        paymentData = data
    }

    class WalletOptions private constructor(val environment: Int) {

        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION

            fun setEnvironment(environment: Int): Builder {
                this.environment = environment
                return this
            }

            fun build(): WalletOptions = WalletOptions(environment)
        }
    }
}
