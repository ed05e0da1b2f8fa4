/*
 * Checks runtime permissions and picks unused request codes for a BaseActivity's permission
 * requests; neither function keeps state of its own.
 */
package cz.telvotor.nav.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import cz.telvotor.nav.elements.BaseActivity
import java.util.Random

object PermissionsHelper {

    fun checkPermissions(context: Context, vararg permissions: String): Boolean {
        permissions.forEach {
            // Background location is skipped, so it never makes the result false; with no
            // permissions passed, the loop does nothing and the result is true.
            if (it == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                return@forEach
            }
            val permissionStatus = ContextCompat.checkSelfPermission(context, it)
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    fun createPermissionRequestId(element: BaseActivity): Int {
        var requestId: Int
        do {
            // Draws a code in 0..1023 and keeps drawing until it is not yet a key in the
            // activity's permissionRequests map.
            requestId = Random().nextInt(1024)
        } while (element.permissionRequests.containsKey(requestId))
        return requestId
    }
}
