/*
 * Checks that showLoading on a base activity shows a LoadingOverlay dialog and that hideLoading
 * dismisses that same dialog.
 */
package cz.telvotor.nav.elements

import cz.telvotor.dialog.LoadingOverlay
import cz.telvotor.progresguru.features.webview.WebViewActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun showLoadingShowsOverlayAndHideLoadingDismissesIt() {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()

        activity.showLoading()
        // getLatestDialog returns the last dialog shown in this test, which must be the overlay.
        val overlay = ShadowDialog.getLatestDialog()
        assertTrue(overlay is LoadingOverlay)
        assertTrue(overlay.isShowing)

        activity.hideLoading()
        assertFalse(overlay.isShowing)
    }
}
