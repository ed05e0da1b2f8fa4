/*
 * Checks PermissionsHelper. checkPermissions must be true only when every listed permission is
 * granted. createPermissionRequestId must return an id that is not yet a key of the activity's
 * permissionRequests.
 */
package cz.telvotor.nav.permissions

import android.Manifest
import cz.telvotor.progresguru.features.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsHelperTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own activity and request
     * map.
     */
    private val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()

    @Test
    fun checksEveryListedPermission() {
        // Only notifications are granted; every other permission counts as denied.
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        assertTrue(PermissionsHelper.checkPermissions(activity, Manifest.permission.POST_NOTIFICATIONS))
        assertFalse(
            PermissionsHelper.checkPermissions(
                activity, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO
            )
        )
        // Background location is left out of the check, not taken as the answer for the rest.
        assertFalse(
            PermissionsHelper.checkPermissions(
                activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.RECORD_AUDIO
            )
        )
    }

    @Test
    fun drawsRequestIdNotYetUsed() {
        (0 until 1024).filter { it != 700 }.forEach { activity.permissionRequests[it] = {} }

        assertEquals(700, PermissionsHelper.createPermissionRequestId(activity))
    }
}
