/*
 * Draws a CoverReplacement for a book with an empty title onto a 90 by 120 bitmap; the test passes
 * as long as drawing does not throw.
 */
package cz.telvotor.progresguru.ui.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoverReplacementTest {

    @Test
    fun bookWithAnEmptyTitleGetsAPlaceholder() {
        val canvas = Canvas(Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888))
        CoverReplacement("", RuntimeEnvironment.getApplication()).draw(canvas)
    }
}
