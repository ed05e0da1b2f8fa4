// Stand-in for the shop API (AppConstants.apiUrl), which can't be had here: a small working server on
// the JDK's own HTTP server, answering the routes of api/endpoints with the JSON keys of the app's
// request and response classes, from state seeded by stubs/shop/seed.json.
package shop

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import cz.telvotor.progresguru.constants.AppConstants
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The shop API stand-in, run in-process by the tests and the start command.
 *
 * - [start]: starts the server once on a free 127.0.0.1 port, seeds its state, points the system
 *   property "progresguru.apiUrl" (read by AppConstants.apiUrl) at it and returns that base URL
 *   (ending in "/api/"). [ShopPlugin] calls it, and [reset], before each test's application is
 *   created, so tests need not. Each Robolectric sandbox (class loader) has its own ShopServer and so
 *   its own server and state; every started server stays up, and start() points the property at the
 *   caller's own.
 * - [reset]: seeds the state afresh (users, their books, tokens and notifications, catalogue, orders).
 * - [user], [title], [logIn], [expireAccessToken], [orders], [unavailable]: reach the state from a test.
 *
 * Users in the seed: jana@example.cz / heslo123 (two device slots, one used) and petr@example.cz /
 * heslo456 (one slot, used). Files are served under "files/", payment pages under "platba/".
 */
object ShopServer {
    private var server: HttpServer? = null
    private var root = ""
    private var state = ShopState()

    @Synchronized
    fun start(): String {
        if (server == null) {
            reset()
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { handle(it) }
                executor = Executors.newSingleThreadExecutor { Thread(it, "shop-stand-in").apply { isDaemon = true } }
                start()
            }
            root = "http://127.0.0.1:${server!!.address.port}/"
        }
        System.setProperty("progresguru.apiUrl", root + "api/")
        return root + "api/"
    }

    @Synchronized
    fun reset() {
        state = ShopState.load()
        unavailable = false
    }

    /** While true, every API call is answered with 503, as by a shop that is down; [reset] clears it. */
    @Volatile
    var unavailable = false

    /** The account with this e-mail; its fields may be read and changed. */
    @Synchronized
    fun user(email: String): ShopUser? = state.user(email)

    /** The catalogue item with this slug; its fields may be read and changed. */
    @Synchronized
    fun title(slug: String): ShopTitle? = state.title(slug)

    /** Issues the tokens that a login from [device] would (without the slot check). */
    @Synchronized
    fun logIn(email: String, device: String?): ShopUser = state.user(email)!!.also { issueTokens(it, device) }

    /** Lets the account's access token expire, so that its next call is refused with 401. */
    @Synchronized
    fun expireAccessToken(email: String) {
        state.user(email)?.accessTokenExpires = 0L
    }

    /** The orders made so far. */
    val orders: List<ShopOrder>
        @Synchronized get() = state.orders.toList()

    private class Refused(val code: Int, val error: String) : Exception(error)

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val location: String? = null)

    private class Request(exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path.trim('/')
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val authorization: String? = exchange.requestHeaders.getFirst("Authorization")
        val body: JsonObject = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            .let { if (it.isBlank()) JsonObject() else JsonParser().parse(it).asJsonObject }

        fun string(key: String): String? = body.get(key)?.takeUnless { it.isJsonNull }?.asString

        fun ints(key: String): List<Int> = body.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty()
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(Request(exchange)) }
        } catch (refused: Refused) {
            json(mapOf("error" to refused.error), refused.code)
        } catch (e: Exception) {
            e.printStackTrace()
            json(mapOf("error" to "server_error"), 500)
        }
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun json(body: Any, code: Int = 200) = Reply(code, ShopState.gson.toJson(body).toByteArray())

    private fun route(request: Request): Reply {
        val path = request.path
        val get = request.method == "GET"
        return when {
            path.startsWith("api/") -> api(request, path.removePrefix("api/"))
            get && path.startsWith("files/books/") -> {
                val title = state.title(path.removePrefix("files/books/").removeSuffix(".zip"))
                    ?.takeIf { !it.isSet } ?: throw Refused(404, "not_found")
                Reply(200, ShopFiles.bookZip(title), "application/zip")
            }
            get && path.startsWith("files/covers/") -> {
                val title = state.title(path.removePrefix("files/covers/").removeSuffix(".png")) ?: throw Refused(404, "not_found")
                Reply(200, ShopFiles.cover(title.color), "image/png")
            }
            get && path.matches(Regex("platba/\\d+")) -> paymentPage(order(path.removePrefix("platba/")))
            get && path.matches(Regex("platba/\\d+/zaplaceno")) -> pay(order(path.removePrefix("platba/").substringBefore('/')))
            else -> throw Refused(404, "not_found")
        }
    }

    private fun api(request: Request, path: String): Reply {
        if (unavailable) throw Refused(503, "unavailable")
        val id = path.substringAfterLast('/')
        return when ("${request.method} $path") {
            "PUT forgotten-password" -> {
                state.user(request.string("email")) ?: throw Refused(404, "unknown_email")
                json(emptyMap<String, String>())
            }
            "POST v2/app/login" -> {
                val user = state.user(request.string("email"))
                    ?.takeIf { it.password != null && it.password == request.string("password") }
                    ?: throw Refused(401, "invalid_credentials")
                login(user, request.string("device"))
            }
            "POST v2/app/login/facebook" -> socialLogin(request, "facebook")
            "POST v2/app/login/google" -> socialLogin(request, "google")
            "POST v2/app/login/refresh" -> {
                val token = request.string("refresh_token")
                val user = state.users.firstOrNull { token != null && it.refreshToken == token }
                    ?: throw Refused(401, "invalid_refresh_token")
                json(issueTokens(user, user.device))
            }
            "POST v2/app/login/check" -> {
                val user = state.user(request.string("email"))
                val device = request.string("device_id")
                json(mapOf("status" to if (user?.device != null && user.device == device) "valid" else "invalid"))
            }
            "POST v2/app/login/check-hash" -> {
                val user = state.user(request.string("email"))
                    ?.takeIf { it.hash != null && it.hash == request.string("hash") }
                json(if (user != null) mapOf("valid" to true, "email" to user.email) else mapOf("valid" to false))
            }
            "GET v1/app/audiobooks" -> json(mapOf("audiobooks" to state.titles.map { availableBook(it) }))
            "GET v1/app/profile/audiobooks" -> {
                val user = session(request)
                json(mapOf("audiobooks" to user.books.mapNotNull { state.title(it) }
                    .mapIndexed { index, title -> bookData(title, index + 1) }))
            }
            "GET v2/app/audiobooks/$id" -> {
                val user = session(request)
                json(mapOf("audiobook" to audiobook(state.title(id) ?: throw Refused(404, "not_found"), user)))
            }
            "POST v1/firebase-token" -> {
                session(request).firebaseToken = request.string("firebase_token")
                json(mapOf("data" to true))
            }
            "GET v1/notifications" -> {
                val notifications = session(request).notifications.sortedWith(compareByDescending<ShopNotification> { it.createdAt }.thenByDescending { it.id })
                val limit = request.query["limit"]?.toIntOrNull() ?: 10
                val page = request.query["page"]?.toIntOrNull() ?: 1
                json(mapOf(
                    "count" to notifications.size,
                    "data" to notifications.drop((page - 1) * limit).take(limit).map { notificationData(it) }
                ))
            }
            "PUT v1/notifications" -> {
                val ids = request.ints("ids")
                session(request).notifications.filter { ids.isEmpty() || it.id in ids }
                    .forEach { if (it.readAt == null) it.readAt = System.currentTimeMillis() / 1000 }
                json(mapOf("data" to true))
            }
            "POST v1/notifications/delete" -> {
                val ids = request.ints("ids")
                session(request).notifications.removeAll { ids.isEmpty() || it.id in ids }
                json(mapOf("data" to true))
            }
            "GET v1/notifications/count" -> json(mapOf("data" to session(request).notifications.count { it.readAt == null }))
            "GET v1/notifications/$id" -> {
                // Opening a notification reads it.
                val notification = session(request).notifications.firstOrNull { it.id.toString() == id }
                    ?: throw Refused(404, "not_found")
                if (notification.readAt == null) notification.readAt = System.currentTimeMillis() / 1000
                json(mapOf("data" to notificationData(notification)))
            }
            "POST v1/orders" -> {
                val user = session(request)
                val items = request.ints("items")
                if (items.isEmpty() || items.any { state.title(it) == null }) throw Refused(422, "invalid_items")
                val order = ShopOrder().apply {
                    this.id = (state.orders.maxOfOrNull { it.id } ?: 0) + 1
                    email = user.email
                    this.items = items
                    voucher = request.string("voucher")
                    device = request.string("device")
                    price = items.sumOf { state.title(it)!!.price }
                }
                state.orders.add(order)
                json(mapOf("status" to "created", "url" to "${root}platba/${order.id}"))
            }
            else -> throw Refused(404, "not_found")
        }
    }

    /**
     * The user of the request's access token: 401 "not_logged" without a current token, 401
     * "token_expired" when it has run out (the app then refreshes it).
     */
    private fun session(request: Request): ShopUser {
        val token = request.authorization?.removePrefix("Bearer ")
        val user = state.users.firstOrNull { token != null && it.accessToken == token } ?: throw Refused(401, "not_logged")
        if (user.accessTokenExpires <= System.currentTimeMillis()) throw Refused(401, "token_expired")
        return user
    }

    /**
     * A device that holds none of the user's slots takes a free one, or is refused with
     * "slots_not_available". The device becomes the user's last one.
     */
    private fun login(user: ShopUser, device: String?): Reply {
        if (device != null && device !in user.devices) {
            if (user.devices.size >= user.slots) throw Refused(403, "slots_not_available")
            user.devices.add(device)
        }
        return json(issueTokens(user, device))
    }

    private fun socialLogin(request: Request, provider: String): Reply {
        val social = state.socialTokens.firstOrNull { it.provider == provider && it.token == request.string("token") }
            ?: throw Refused(401, "invalid_token")
        val email = social.email ?: throw Refused(422, "need_email_for_login_${provider}")
        return login(state.user(email) ?: throw Refused(401, "invalid_token"), request.string("device"))
    }

    private fun issueTokens(user: ShopUser, device: String?): Map<String, String> {
        user.device = device
        user.accessToken = UUID.randomUUID().toString()
        user.accessTokenExpires = System.currentTimeMillis() + state.accessTokenMinutes * 60_000L
        user.refreshToken = UUID.randomUUID().toString()
        return mapOf("access_token" to user.accessToken!!, "refresh_token" to user.refreshToken!!)
    }

    private fun coverUrl(title: ShopTitle) = "${root}files/covers/${title.slug}.png"

    private fun memberCovers(title: ShopTitle) = title.books.orEmpty().mapNotNull { state.title(it) }.map { coverUrl(it) }

    private fun fullName(person: ShopPerson?) = listOfNotNull(person?.forename, person?.surname).joinToString(" ")

    /** A row of the store list (AvailableBook). */
    private fun availableBook(title: ShopTitle) = mapOf(
        "id" to title.id.toString(),
        "name" to title.name,
        "content" to title.description,
        "category" to state.categories.firstOrNull { it.id == title.category }?.name,
        "image" to coverUrl(title),
        "slug" to title.slug,
        "set_books" to memberCovers(title),
        "buy_url" to "${AppConstants.webUrl}/audiokniha/${title.slug}"
    )

    /** An owned book of the shelf (BookData). */
    private fun bookData(title: ShopTitle, order: Int) = mapOf(
        "id" to title.id.toString(),
        "ean" to title.ean,
        "author" to fullName(title.author),
        "zip_url" to "${root}files/books/${title.slug}.zip",
        "name" to title.name,
        "image" to coverUrl(title),
        "description" to title.description,
        "size" to title.size.toString(),
        "order" to order.toString(),
        "slug" to title.slug
    )

    /** The store detail (V2.Audiobook). */
    private fun audiobook(title: ShopTitle, user: ShopUser) = mapOf(
        "id" to title.id,
        "name" to title.name,
        "name_sub" to title.nameSub,
        "slug" to title.slug,
        "image" to coverUrl(title),
        "description" to title.description,
        "htmldescription" to "<p>${title.description}</p>",
        "authors" to listOfNotNull(title.author),
        "interprets" to listOfNotNull(title.interpret),
        "categories" to state.categories.filter { it.id == title.category },
        "chapters" to (1..title.chapters).map { "Kapitola %02d".format(it) },
        "price" to title.price,
        "size" to title.size,
        "length" to title.length,
        "has_bought" to (title.books ?: listOf(title.id)).all { it in user.books },
        "reviews" to emptyList<Any>(),
        "set_books" to memberCovers(title),
        "set_books_ids" to title.books.orEmpty().map { it.toString() }
    )

    /** A notification (NotificationData). */
    private fun notificationData(notification: ShopNotification) = mapOf(
        "id" to notification.id,
        "title" to notification.title,
        "content" to notification.content,
        "image" to notification.cover?.let { state.title(it) }?.let { coverUrl(it) },
        "created_at" to notification.createdAt,
        "read_at" to notification.readAt,
        "attributes" to notification.attributes
    )

    private fun order(id: String) = state.orders.firstOrNull { it.id.toString() == id } ?: throw Refused(404, "not_found")

    private fun paymentPage(order: ShopOrder): Reply {
        val names = order.items.mapNotNull { state.title(it)?.name }.joinToString(", ")
        val page = """<!DOCTYPE html><html lang="cs"><head><meta charset="utf-8"><title>Platba</title></head><body>
            |<h1>Platba objednávky č. ${order.id}</h1><p>$names</p><p>Celkem ${order.price} Kč</p>
            |<p><a id="pay" href="/platba/${order.id}/zaplaceno">Zaplatit</a></p></body></html>""".trimMargin()
        return Reply(200, page.toByteArray(), "text/html; charset=utf-8")
    }

    /** Pays the order: its books (a set's members) go to the buyer, and the page leads back to the shop's web. */
    private fun pay(order: ShopOrder): Reply {
        if (!order.paid) {
            order.paid = true
            val user = state.user(order.email)
            order.items.mapNotNull { state.title(it) }.flatMap { it.books ?: listOf(it.id) }
                .forEach { if (user != null && it !in user.books) user.books.add(it) }
        }
        return Reply(302, ByteArray(0), "text/plain", AppConstants.webUrl)
    }
}
