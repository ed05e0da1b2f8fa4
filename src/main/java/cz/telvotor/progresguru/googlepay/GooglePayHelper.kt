/*
 * Wraps a Google Pay payments client for one activity, polling availability in the background and
 * turning the client's task callbacks into suspending calls. The init coroutine calls
 * checkAvailability once a second until it returns true, then sets isReadyToPay and notifies the
 * listener once. requestPayment returns null until that flag is set. Prices go in as whole cents
 * and centsToString formats them as the decimal string the payment request JSON takes.
 */
package cz.telvotor.progresguru.googlepay

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class GooglePayHelper(activity: AppCompatActivity, private val listener: GooglePayListener) {

    private val paymentsClient = Wallet.getPaymentsClient(
        activity,
        Wallet.WalletOptions.Builder()
            .setEnvironment(GooglePay.environment)
            .build()
    )

    /**
     * Written only by the polling coroutine and read by requestPayment to gate payment requests.
     */
    private var isReadyToPay = false

    init {
        activity.lifecycleScope.launch {
            if (isReadyToPay) {
                listener.onGooglePayReady()
                return@launch
            }

            /**
             * Until Google Pay reports it is ready, the availability
             * check is repeated once every second.
             * */
            while (true) {
                // The delay comes before each check, so the first availability check runs about
                // one second after construction.
                delay(1000)
                isReadyToPay = checkAvailability()

                if (isReadyToPay) {
                    listener.onGooglePayReady()
                    return@launch
                }
            }
        }
    }

    /**
     * Returns the payment data on success, or null when not yet ready or when the user can resolve
     * the failure. In that case the resolution screen is started through activityLauncher, and its
     * outcome arrives in that launcher's callback rather than here. Other failures are reported to
     * the listener and rethrown.
     */
    suspend fun requestPayment(priceInCents: Long, activityLauncher: ActivityResultLauncher<IntentSenderRequest>): PaymentData? {
        if (!isReadyToPay) {
            return null
        }

        return suspendCancellableCoroutine { cancellableContinuation ->
            paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(GooglePay.Request.paymentRequest(centsToString(priceInCents)).toString()))
                .addOnSuccessListener {
                    cancellableContinuation.resume(it)
                }
                .addOnFailureListener {
                    if (it is ResolvableApiException) {
                        activityLauncher.launch(IntentSenderRequest.Builder(it.resolution).build())
                        cancellableContinuation.resume(null)
                    } else {
                        it.printStackTrace()
                        listener.onFailure(it)
                        cancellableContinuation.resumeWithException(it)
                    }
                }
        }
    }

    /**
     * Suspends until the client's readiness task completes, then resumes with its boolean result
     * or throws the ApiException it failed with.
     */
    private suspend fun checkAvailability(): Boolean {
        return suspendCancellableCoroutine { cancellableContinuation ->
            paymentsClient.isReadyToPay(IsReadyToPayRequest.fromJson(GooglePay.Request.isReadyToPayRequest().toString()))
                .addOnCompleteListener { isReadyToPayTask ->
                    try {
                        isReadyToPayTask.getResult(ApiException::class.java)?.let {
                            cancellableContinuation.resume(it)
                        }
                    } catch (e: ApiException) {
                        e.printStackTrace()
                        cancellableContinuation.resumeWithException(e)
                    }
                }
        }
    }

    /**
     * Dividing by 100 is always exact, so HALF_EVEN never rounds and setScale only pads: 500 gives
     * 5.00 and 12345 gives 123.45.
     */
    fun centsToString(cents: Long): String {
        return BigDecimal(cents)
            .divide(BigDecimal(100))
            .setScale(2, RoundingMode.HALF_EVEN)
            .toString()
    }
}
