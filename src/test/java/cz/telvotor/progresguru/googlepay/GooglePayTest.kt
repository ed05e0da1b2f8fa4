/*
 * Checks the JSON that GooglePay.Request builds for Google Pay's readiness check and for the
 * payment sheet, and checks GooglePayHelper's cents-to-price formatting. Both requests are
 * compared against one shared card payment method. The toMap extension first flattens them into
 * nested maps and lists, so key order does not matter. The payment request adds the transaction,
 * merchant and shipping fields on top of the same card block.
 */
package cz.telvotor.progresguru.googlepay

import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GooglePayTest {

    @Test
    fun requestsAskForCardsThroughGoPayAndTheFinalPriceInCrowns() {
        // One card method block is shared by both expected requests. A change to the allowed auth
        // methods, card networks, billing address or gateway tokenization is made here once and
        // must then appear in both requests.
        val card = """{"type":"CARD","parameters":{"allowedAuthMethods":["PAN_ONLY","CRYPTOGRAM_3DS"],
            "allowedCardNetworks":["AMEX","DISCOVER","JCB","MASTERCARD","VISA"],"billingAddressRequired":true,
            "billingAddressParameters":{"format":"FULL"}},"tokenizationSpecification":{"type":"PAYMENT_GATEWAY",
            "parameters":{"gateway":"gopay","gatewayMerchantId":"YOUR_GATEWAY_MERCHANT_ID"}}}"""

        val ready = GooglePay.Request.isReadyToPayRequest()
        assertEquals(JSONObject("""{"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[$card]}""").toMap(), ready.toMap())

        // The price goes in as an already formatted string and must come out unchanged as
        // totalPrice.
        val payment = GooglePay.Request.paymentRequest("199.00")
        assertEquals(
            JSONObject("""{"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[$card],
                "transactionInfo":{"totalPrice":"199.00","totalPriceStatus":"FINAL","countryCode":"CZ","currencyCode":"CZK"},
                "merchantInfo":{"merchantName":"Example Merchant"},"shippingAddressRequired":false}""").toMap(),
            payment.toMap()
        )
        // Each call builds its own request.
        assertFalse(GooglePay.Request.isReadyToPayRequest().has("transactionInfo"))
    }

    @Test
    fun centsToStringGivesTwoDecimals() {
        // GooglePayHelper needs a live activity, so Robolectric builds and starts one. The
        // listener callbacks are left empty because only the formatting is checked.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val helper = GooglePayHelper(activity, object : GooglePayListener {
            override fun onGooglePayReady() {}
            override fun onGooglePayNotAvailable() {}
            override fun onFailure(throwable: Throwable) {}
        })

        // Cents are divided by 100 and always shown with two decimals: 1999 gives 19.99, 5 gives
        // 0.05 with a leading zero, and 100 keeps its trailing zeros as 1.00.
        assertEquals("19.99", helper.centsToString(1999))
        assertEquals("0.05", helper.centsToString(5))
        assertEquals("1.00", helper.centsToString(100))
        // Large amounts get no grouping separator: 2490000 cents is 24900.00.
        assertEquals("24900.00", helper.centsToString(2490000))
    }

    // JSON compared by content, not by key order.
    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
        when (val value = get(key)) {
            is JSONObject -> value.toMap()
            is org.json.JSONArray -> (0 until value.length()).map { (value.get(it) as? JSONObject)?.toMap() ?: value.get(it) }
            else -> value
        }
    }
}
