/*
 * Checks how the openTab extension chooses between a custom tab and a plain app intent for an http
 * URL. install registers an activity for http VIEW intents with the given categories in
 * Robolectric's package manager and makes unresolvable starts throw. A handler without BROWSABLE
 * counts as a browser, so openTab must start a custom tab carrying a session, the app's id and an
 * Accept header. A handler with BROWSABLE counts as an app, so openTab must start that app alone.
 */
package cz.telvotor.progresguru.ui.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Browser
import androidx.browser.customtabs.CustomTabsIntent
import cz.telvotor.progresguru.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenTabTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and an empty
     * started-activity queue.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun install(component: ComponentName, vararg categories: String) {
        val packageManager = shadowOf(activity.packageManager)
        // addActivityIfNotPresent makes the component known; the intent filter added next decides
        // which intents resolve to it.
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            categories.forEach { addCategory(it) }
            addDataScheme("http")
        })
        // Starting an intent that no installed activity takes throws, as on a device.
        shadowOf(activity.application).checkActivities(true)
    }

    @Test
    fun opensCustomTabWhenABrowserTakesTheUrl() {
        // Robolectric does not tell browsers apart (FLAG_ACTIVITY_REQUIRE_NON_BROWSER), so the
        // browser lacks the BROWSABLE category that the non-browser probe asks for.
        install(ComponentName("org.browser", "org.browser.Main"), Intent.CATEGORY_DEFAULT)

        activity.openTab("http://127.0.0.1/book")

        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("http://127.0.0.1/book", tab.dataString)
        // EXTRA_SESSION marks a CustomTabsIntent launch rather than a plain VIEW intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(BuildConfig.APPLICATION_ID, tab.getStringExtra(Browser.EXTRA_APPLICATION_ID))
        // The Accept header goes in Browser.EXTRA_HEADERS, the bundle of extra request headers a
        // browser sends when it loads the URL.
        assertEquals("application/json", tab.getBundleExtra(Browser.EXTRA_HEADERS)!!.getString("Accept"))
    }

    @Test
    fun appThatHandlesTheUrlOpensItWithoutTab() {
        install(ComponentName("org.shop", "org.shop.Main"), Intent.CATEGORY_DEFAULT, Intent.CATEGORY_BROWSABLE)

        activity.openTab("http://127.0.0.1/book")

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("http://127.0.0.1/book", opened.dataString)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        // Null here proves openTab stopped once the app took the URL and did not also start a tab.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
