/*
 * Walks the app's screens in a Robolectric test. It starts ShopServer, resolves the launcher
 * intent, then loops: it builds the activity, lets its queued and background work run, and prints
 * the view tree and the dialogs shown. After each screen it takes the next activity the
 * application started. The walk ends when none was started, when that activity is in another
 * package, or after ten screens.
 */
package cz.telvotor.progresguru

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import shop.ShopServer
import java.time.Duration

/**
 * Runs the app as its launcher would, on Robolectric as the host, against the shop API stand-in
 * (stubs/shop): the application from the manifest, then the launcher activity, then each activity
 * that the shown one starts. Prints what each screen shows: its visible texts and view ids, and any
 * dialog on top of it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        println("== shop API stand-in at ${ShopServer.start()}")
        val context = RuntimeEnvironment.getApplication()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var screens = 0
        // screens++ < 10 lets ten screens through (0 to 9), so two screens that start each other
        // cannot loop forever.
        while (intent != null && screens++ < 10) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() runs create, start, post-create, resume and visible, so the screen is laid
            // out before it is printed.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            println("== ${type.simpleName}")
            print(activity.window.decorView, "  ")
            ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { dialog ->
                println("  -- dialog")
                dialog.window?.decorView?.let { print(it, "    ") }
            }
            // nextStartedActivity takes the oldest intent off the application's queue of started
            // activities, or null when it is empty.
            intent = shadowOf(context).nextStartedActivity
                ?.takeIf { it.component?.packageName == context.packageName }
        }
    }

    /** Lets the screen's delayed and background work finish. */
    private fun settle() {
        // Twenty rounds give two seconds of virtual main-thread time and one second of real sleep,
        // so background threads can post their results back.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    private fun print(view: View, indent: String) {
        // isShown is false when the view or any of its parents is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        // getResourceEntryName throws for ids that are not resource ids, such as generated ones;
        // runCatching turns that into no id.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = when (view) {
            is EditText -> "[${view.text}] (${view.hint ?: ""})"
            is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }
            else -> null
        }
        // Views with neither id nor text print nothing, but their children are still visited at
        // the same indent, so the output is a flat list.
        if (id != null || text != null) {
            println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { ": $it" } ?: ""}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
        }
    }
}
