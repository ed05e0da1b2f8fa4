/*
 * Base screen that applies an ActivityConfig to the window, shows its layout and passes window
 * insets to subclasses. With a transparent config, the content is drawn under both bars, and
 * subclasses pad by the insets they get in onInsetsUpdated. It also keeps a lazily built loading
 * overlay and a map of pending permission callbacks.
 */
package cz.telvotor.nav.elements

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import cz.telvotor.dialog.LoadingOverlay
import cz.telvotor.nav.ActivityConfig

/**
 * An activity that shows layoutId, set up as config says.
 */
abstract class BaseActivity(
    private val layoutId: Int,
    private val config: ActivityConfig = ActivityConfig.DEFAULT
) : AppCompatActivity() {

    /**
     * The context that this screen starts other screens with.
     */
    val elementContext: Context
        get() = this

    /**
     * Permission requests waiting for their result, by request id (see
     * PermissionsHelper.createPermissionRequestId).
     */
    val permissionRequests = HashMap<Int, (Boolean) -> Unit>()

    // Made on first use, so a screen that never shows it does not build it.
    private val loadingOverlay by lazy { LoadingOverlay(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (config.transparent) {
            // Once the decor stops fitting system windows, nothing pads the content for the bars;
            // onInsetsUpdated has to.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            // Only transparent configs set the icon shade, so DEFAULT keeps the icons its theme
            // gives.
            WindowInsetsControllerCompat(window, window.decorView).apply {
                // A "light" bar appearance means dark icons.
                isAppearanceLightStatusBars = !config.lightIcons
                isAppearanceLightNavigationBars = !config.lightIcons
            }
        }
        setContentView(layoutId)

        // The insets are passed on unchanged, so views inside the layout still get them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)) { _, insets ->
            onInsetsUpdated(insets)
            insets
        }
    }

    /**
     * Called with the window insets each time the system applies them, after onCreate. Screens
     * with a transparent config pad their views by them.
     */
    open fun onInsetsUpdated(insets: WindowInsetsCompat?) {
    }

    /**
     * Covers the screen with the loading overlay until hideLoading.
     */
    fun showLoading() {
        // The first call builds the overlay through lazy.
        loadingOverlay.show()
    }

    /**
     * Does nothing when the overlay is not showing.
     */
    fun hideLoading() {
        loadingOverlay.dismiss()
    }
}
