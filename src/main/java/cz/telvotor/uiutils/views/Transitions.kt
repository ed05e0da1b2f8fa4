package cz.telvotor.uiutils.views

import android.transition.TransitionManager
import android.view.ViewGroup
import android.view.View

/**
 * Animates the changes made next to this view's parent (sizes, visibility) in the next frame.
 */
fun View.startParentTransition() {
    (parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
}
