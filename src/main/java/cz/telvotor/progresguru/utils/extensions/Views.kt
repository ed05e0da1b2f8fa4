/*
 * View centre: position plus half the size, integer-divided, so width 101 adds 50.
 */
package cz.telvotor.progresguru.utils.extensions

import android.view.View

inline val View.centerX
    get() = this.x + this.width / 2

inline val View.centerY
    get() = this.y + this.height / 2
