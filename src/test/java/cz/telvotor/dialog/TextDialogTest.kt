/*
 * Checks showTextDialog on a WebViewActivity. The dialog must show the given title and text, and
 * its window background must come from NavConfigData's default dialog background resource. Tapping
 * OK must close the dialog and run the callback.
 */
package cz.telvotor.dialog

import android.os.Looper
import android.widget.TextView
import cz.telvotor.NavConfigData
import cz.telvotor.nav.R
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
class TextDialogTest {

    @Test
    fun showsTitleAndTextAndOkDismissesWithCallback() {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        var dismissed = false

        val dialog = activity.showTextDialog("Chyba", "Platba se nezdařila.") { dismissed = true }
        assertTrue(dialog.isShowing)
        assertEquals("Chyba", dialog.findViewById<TextView>(R.id.title).text)
        assertEquals("Platba se nezdařila.", dialog.findViewById<TextView>(R.id.text).text)
        // createdFromResId tells which drawable resource the background was loaded from.
        assertEquals(
            NavConfigData.userInterface.dialogDefaultBackgroundResource,
            shadowOf(dialog.window!!.decorView.background).createdFromResId
        )

        dialog.findViewById<TextView>(R.id.ok).performClick()
        // Runs what the click left queued on the main thread, such as a dismiss listener, before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(dismissed)
    }
}
