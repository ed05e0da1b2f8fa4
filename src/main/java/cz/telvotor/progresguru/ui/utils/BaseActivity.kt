/*
 * Screen helpers: getViewModel builds view models through the app's ViewModelFactory for an
 * activity or a fragment, and openTab opens a link. openTab first tries to start the link in a
 * non-browser app and falls back to a Custom Tab with an accentDark toolbar only when no such app
 * exists. BaseFragment.openTab forwards to it with the fragment's context.
 */
package cz.telvotor.progresguru.ui.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cz.telvotor.nav.elements.BaseFragment
import cz.telvotor.progresguru.BuildConfig
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.viewModels.ViewModelFactory
import cz.telvotor.uiutils.color

/**
 * The reified VM supplies its class to ViewModelProvider, which returns the same instance on
 * repeated calls for the same owner.
 */
inline fun <reified VM : ViewModel> AppCompatActivity.getViewModel(): VM {
    return ViewModelProvider(this, ViewModelFactory.get()).get(VM::class.java)
}

inline fun <reified VM : ViewModel> Fragment.getViewModel(): VM {
    return ViewModelProvider(this, ViewModelFactory.get()).get(VM::class.java)
}

fun Context.openTab(url: String) {
    val builder = CustomTabsIntent.Builder()
        .setToolbarColor(
            this.color(R.color.accentDark)
        )
    val customTabIntent = builder.build()
    val headers = Bundle()
    headers.putString("Accept", "application/json")
    customTabIntent.intent.putExtra(Browser.EXTRA_HEADERS, headers)
    // EXTRA_APPLICATION_ID lets the browser reuse one window for links from this app.
    customTabIntent.intent
        .putExtra(Browser.EXTRA_APPLICATION_ID, BuildConfig.APPLICATION_ID)

    // The tab is only opened when no non-browser app can take the URL
    var customTabsAvailable = false
    // FLAG_ACTIVITY_NEW_TASK lets the probe start even from a Context that is not an activity.
    val customTabProbeIntent: Intent = Intent()
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse(url))
        .addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER or Intent.FLAG_ACTIVITY_NEW_TASK)
    // A non-browser app that handles the URL opens it; ActivityNotFoundException means only a
    // browser can take it, so it opens in the tab.
    try {
        this.startActivity(customTabProbeIntent)
    } catch (e: ActivityNotFoundException) {
        customTabsAvailable = true
    }
    if (customTabsAvailable) {
        customTabIntent.launchUrl(this, Uri.parse(url))
    }
}

inline fun BaseFragment.openTab(url: String) {
    requireContext().openTab(url)
}
