/*
 * Builds Google Pay API request JSON: an isReadyToPay request and a payment request for a given
 * price, both at API version 2.0 and offering a single card payment method. That method tokenizes
 * through the named payment gateway and accepts five card networks. It allows both PAN-only and
 * 3-D Secure cryptogram authentication and requires a full billing address. The private
 * RequestData helpers assemble these pieces from the constants above, and Request is the public
 * entry point.
 */
package cz.telvotor.progresguru.googlepay

import android.util.Log
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONObject

object GooglePay {

    const val currencyCode = "CZK"
    const val countryCode = "CZ"
    val environment = WalletConstants.ENVIRONMENT_PRODUCTION
    val merchantId = "YOUR_GATEWAY_MERCHANT_ID"
    val merchantName = "Example Merchant"
    val gatewayName = "gopay"

    private object RequestData {

        /**
         * Tokenization spec of type PAYMENT_GATEWAY, naming the gateway and its merchant id.
         */
        fun gatewayTokenRequest(): JSONObject {
            return JSONObject().apply {
                put("type", "PAYMENT_GATEWAY")
                put("parameters", JSONObject(mapOf(
                    "gateway" to gatewayName,
                    "gatewayMerchantId" to merchantId
                )))
            }
        }

        fun allowedCardNetworks(): JSONArray {
            return JSONArray(listOf(
                "AMEX",
                "DISCOVER",
                "JCB",
                "MASTERCARD",
                "VISA"
            ))
        }

        fun allowedCardAuthMethods(): JSONArray {
            return JSONArray(listOf(
                "PAN_ONLY",
                "CRYPTOGRAM_3DS"
            ))
        }

        /**
         * The price string is sent as given, for example "149.00"; FINAL marks the total as not
         * subject to change.
         */
        fun getTransactionInfo(price: String): JSONObject {
            return JSONObject().apply {
                put("totalPrice", price)
                put("totalPriceStatus", "FINAL")
                put("countryCode", countryCode)
                put("currencyCode", currencyCode)
            }
        }

        fun merchantInfo() = JSONObject().put("merchantName", merchantName)

        fun cardPaymentData(): JSONObject {

            val parameters = JSONObject().apply {
                put("allowedAuthMethods", allowedCardAuthMethods())
                put("allowedCardNetworks", allowedCardNetworks())
                put("billingAddressRequired", true)
                put("billingAddressParameters", JSONObject().apply {
                    put("format", "FULL")
                })
            }

            return JSONObject().apply {
                put("tokenizationSpecification", gatewayTokenRequest())
                put("type", "CARD")
                put("parameters", parameters)
            }
        }
    }

    object Request {

        fun isReadyToPayRequest(): JSONObject {

            val result = baseRequest()
            // Each call builds fresh JSON objects, so a caller may modify the result without
            // affecting later requests.
            val array = JSONArray().put(RequestData.cardPaymentData())
            Log.d("debug", array.toString())
            result.put("allowedPaymentMethods", array)

            return result
        }

        fun paymentRequest(price: String): JSONObject {
            val result = baseRequest().apply {
                put("allowedPaymentMethods", JSONArray().put(RequestData.cardPaymentData()))

                put("transactionInfo", RequestData.getTransactionInfo(price))
                put("merchantInfo", RequestData.merchantInfo())

                // No shipping address is requested, while the card method still asks for a full
                // billing address.
                put("shippingAddressRequired", false)
            }
            return result
        }

        private fun baseRequest(): JSONObject {
            return JSONObject().apply {
                put("apiVersion", 2)
                put("apiVersionMinor", 0)
            }
        }
    }
}
