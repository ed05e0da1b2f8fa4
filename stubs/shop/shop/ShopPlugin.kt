// Stand-in for the shop API (AppConstants.apiUrl), which can't be had here: starts it in every
// Robolectric run (tests and the start command) through META-INF/services.
package shop

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Runs before Robolectric creates the application, whose view models build their API clients from
 * AppConstants.apiUrl at once: starts the stand-in (once) and seeds its state afresh for each test.
 */
class ShopPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShopServer.start()
        ShopServer.reset()
    }
}
