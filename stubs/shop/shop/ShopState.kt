// Stand-in for the shop API (AppConstants.apiUrl), which can't be had here: the state of the stand-in
// server, read from stubs/shop/seed.json (keys in snake_case, as in the seed file).
package shop

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

/**
 * Everything the stand-in keeps: catalogue, users with their books, tokens and notifications, and
 * orders. Built afresh from the seed by [load].
 */
class ShopState {
    var accessTokenMinutes = 60
    var categories = mutableListOf<ShopCategory>()
    var titles = mutableListOf<ShopTitle>()
    var users = mutableListOf<ShopUser>()
    var socialTokens = mutableListOf<ShopSocialToken>()
    var orders = mutableListOf<ShopOrder>()

    fun user(email: String?) = users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun title(id: Int) = titles.firstOrNull { it.id == id }

    fun title(slug: String) = titles.firstOrNull { it.slug == slug }

    companion object {
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()!!

        fun load(): ShopState {
            val seed = ShopState::class.java.getResourceAsStream("/seed.json")!!
            return seed.reader(Charsets.UTF_8).use { gson.fromJson(it, ShopState::class.java) }
        }
    }
}

class ShopCategory {
    var id = 0
    var name = ""
}

class ShopPerson {
    var id: Int? = null
    var forename: String? = null
    var surname: String? = null
    var slug: String? = null
}

/**
 * A catalogue item: a book (with [chapters] for its zip) or a set of books ([books] holds their ids).
 * [color] is the colour of its generated cover.
 */
class ShopTitle {
    var id = 0
    var ean: String? = null
    var slug = ""
    var name = ""
    var nameSub: String? = null
    var description: String? = null
    var author: ShopPerson? = null
    var interpret: ShopPerson? = null
    var category = 0
    var price = 0
    var size = 0
    var length = 0
    var chapters = 0
    var color = "#808080"
    var books: List<Int>? = null

    val isSet get() = !books.isNullOrEmpty()
}

/**
 * A shop account. [device] is the device of the last login, [devices] those that hold one of its
 * [slots]; [books] are the ids of the books it owns. Each login issues a new token pair, so the
 * tokens of an earlier login stop working.
 */
class ShopUser {
    var email = ""
    var password: String? = null
    var hash: String? = null
    var device: String? = null
    var devices = mutableListOf<String>()
    var slots = 1
    var books = mutableListOf<Int>()
    var notifications = mutableListOf<ShopNotification>()
    var firebaseToken: String? = null
    var accessToken: String? = null
    var accessTokenExpires = 0L
    var refreshToken: String? = null
}

/**
 * [cover] is the id of the title whose cover is its image; times are in seconds.
 */
class ShopNotification {
    var id = 0
    var title: String? = null
    var content: String? = null
    var cover: Int? = null
    var createdAt = 0L
    var readAt: Long? = null
    var attributes: Map<String, String>? = null
}

/**
 * A social login token (provider "facebook" or "google") and the e-mail it belongs to; a null
 * e-mail is an account that shows none.
 */
class ShopSocialToken {
    var provider = ""
    var token = ""
    var email: String? = null
}

class ShopOrder {
    var id = 0
    var email: String? = null
    var items = listOf<Int>()
    var voucher: String? = null
    var device: String? = null
    var price = 0
    var paid = false
}
