/*
 * Shared helpers for tests across packages: the seed account's name, a login that skips the UI,
 * and a polling wait for work that finishes after the test's own calls return.
 */
package cz.telvotor.progresguru.ui.notifications

import android.os.Looper
import cz.telvotor.progresguru.user.UserManager
import org.robolectric.Shadows.shadowOf
import shop.ShopServer
import java.time.Duration

const val JANA = "jana@example.cz"

/**
 * Logs the seed account in as the login screen does: the stand-in issues its tokens for this device.
 */
fun logInJana() {
    // The server binds the session to UserManager.deviceId, so the tokens belong to this device.
    val user = ShopServer.logIn(JANA, UserManager.deviceId)
    // UserManager keeps the tokens and e-mail, as after a login through the screen.
    UserManager.login(user.accessToken, user.refreshToken, user.email)
}

/**
 * Runs the main looper (and its clock) until the condition holds, while the stand-in answers.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Fails with an IllegalStateException once 10 seconds of real time have passed.
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
