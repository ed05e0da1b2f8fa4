/*
 * Top-level helpers shared by the shelf tests: logging in through ShopServer, setting the active
 * network, finding started services, waiting on background work and seeding a downloaded book in
 * Room and on disk. waitUntil is the pacing point for all of them, since it idles the main looper
 * between polls so work posted from the app's threads gets run.
 */
package cz.telvotor.progresguru.ui.shelf

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.database.entities.Book
import cz.telvotor.progresguru.database.entities.BookMark
import cz.telvotor.progresguru.database.entities.Chapter
import cz.telvotor.progresguru.database.relations.BookDetail
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.utils.helpers.FileHelper
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import shop.ShopFiles
import shop.ShopServer

/**
 * Logs a seed user in as the login screen would: the stand-in issues the tokens for this device.
 */
fun logIn(email: String = "jana@example.cz") {
    // Tokens are issued for UserManager.deviceId, then stored in UserManager together with the
    // email as the current user.
    val user = ShopServer.logIn(email, UserManager.deviceId)
    UserManager.login(user.accessToken, user.refreshToken, user.email)
}

/**
 * Sets the platform's active network, which MerlinsBeard reads: a ConnectivityManager type, or
 * null for none.
 */
fun network(type: Int?) {
    val manager = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null type passes null network info, which the platform reports as no active network.
    shadowOf(manager).setActiveNetworkInfo(type?.let {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
    })
}

/**
 * The next start of this service class (Room starts its own invalidation service too).
 */
fun nextStartedService(service: Class<*>): Intent =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        .first { it.component?.className == service.name }

/**
 * Runs the main looper until the condition holds, while the app's background threads work.
 */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Idling comes first, so a condition that only needs pending main-thread work returns
        // without sleeping.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Checked after the condition, so the condition gets one last try past the deadline;
        // running out throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

/**
 * Stores a book as a finished download leaves it: its folder with the chapter files (tones of the
 * stand-in) and the cover, its rows and, when given, a bookmark in its first chapter.
 */
fun storeDownloadedBook(ean: Long, name: String, slug: String, chapters: Int = 2, bookmark: Boolean = false): BookDetail =
    runBlocking {
        val fileHelper = FileHelper(RuntimeEnvironment.getApplication())
        // The book row does not exist yet, so a bare Book with just the id, name and slug is used
        // to resolve the cover path in the book's folder.
        val cover = fileHelper.getBookFile("$slug-cover.jpg", Book(ean, name, slug, null, null, null, null, null))
        BooksManager.updateOrCreate(Book(ean, name, slug, "Autor", null, "Popis", cover.path, 10))
        (1..chapters).forEach {
            // The leading 0 is literal text, so chapter 10 would be named "Kapitola-010".
            val file = fileHelper.getBookFile("Kapitola-0$it.wav", BooksManager.getBook(ean).book)
            // The tone value is 330 + 110 × n, so chapter 1 gets 440.0 and chapter 2 gets 550.0,
            // and the files' bytes differ.
            file.writeBytes(ShopFiles.tone(330.0 + 110.0 * it, 2.0))
            BooksManager.updateOrCreate(Chapter("Kapitola 0$it", file.path, it, ean, 60_000L))
        }
        if (bookmark) {
            // The bookmark sits 1000 into the first chapter, whose id is read back from Room
            // because the Chapter built above is given none.
            BooksManager.updateOrCreate(BookMark(1_000L, BooksManager.getBook(ean).chapters.first().id, ean))
        }
        BooksManager.getBook(ean)
    }
