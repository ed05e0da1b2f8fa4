/*
 * Order body for createPayment. The buyer nests as {"user":{"email":...}}, items are integer ids,
 * and the two voucher lists are serialized by each element's runtime type.
 */
package cz.telvotor.progresguru.api.request

import com.google.gson.annotations.SerializedName

data class GoPayRequest(
    @SerializedName("user")
    val user: User?,
    @SerializedName("items")
    val items: List<Int>?,
    @SerializedName("item_vouchers")
    val itemVouchers: List<Any>?,
    @SerializedName("gift_vouchers")
    val giftVouchers: List<Any>?,
    @SerializedName("voucher")
    val voucher: String?,
    @SerializedName("device")
    val device: String?
) {
    data class User(
        @SerializedName("email")
        val email: String?
    )
}
