/*
 * Maps the display rotation to an Orientation for activities; fragments ask their hosting
 * BaseActivity.
 */
package cz.telvotor.progresguru.utils.extensions

import android.view.Surface

import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.nav.elements.BaseFragment

fun BaseActivity.getOrientation(): Orientation {
    return when (windowManager.defaultDisplay.rotation) {
        // Upside-down counts as portrait, and ROTATION_270 falls to the else branch.
        Surface.ROTATION_0, Surface.ROTATION_180 -> Orientation.PORTRAIT
        Surface.ROTATION_90 -> Orientation.LANDSCAPE_RIGHT
        else -> Orientation.LANDSCAPE_LEFT
    }
}

fun BaseFragment.getOrientation(): Orientation {
    // Throws if the host activity is not a BaseActivity.
    return (requireActivity() as? BaseActivity)?.getOrientation() ?: throw IllegalStateException("Fragment not attached to BaseActivity")
}
