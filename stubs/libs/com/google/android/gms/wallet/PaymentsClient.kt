// Stand-in for PaymentsClient of com.google.android.gms:play-services-wallet, which Maven Central
// does not serve. Its tasks are the real ones of play-services-tasks, already completed with what
// the tests set on Wallet (not ready, no payment data by default).
package com.google.android.gms.wallet

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PaymentsClient internal constructor(private val options: Wallet.WalletOptions) {

    /**
     * Request and options are ignored here; the real client answers from the payment methods
     * requested, the environment and the device.
     */
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(Wallet.readyToPay)

    /**
     * Fails with a cancelled ApiException when no payment data was set.
     */
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> {
        val data = Wallet.paymentData
        return if (data != null) {
            Tasks.forResult(data)
        } else {
            Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED, "No payment data in the Google Pay stand-in")))
        }
    }
}
