/*
 * Starts activities with an Intent built for the reified class. A lambda may adjust the Intent
 * before it is sent. A payload is stored as Gson JSON under the "_data" extra, which getLaunchData
 * in the started activity parses back for its reified type.
 */
package cz.telvotor.nav

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import cz.telvotor.objectsaver.toJson

/**
 * T is reified so T::class.java can build the Intent; T is not checked to be an Activity.
 */
inline fun <reified T> Context.launchActivity() = startActivity(Intent(this, T::class.java))

/**
 * The lambda gets the Intent before startActivity, so it can add extras or flags.
 */
inline fun <reified T> Context.launchActivity(intent: (Intent) -> Unit) {
    val i = Intent(this, T::class.java)
    intent(i)
    startActivity(i)
}

inline fun <reified T> Activity.launchActivityForResult(requestCode: Int) =
        startActivityForResult(Intent(this, T::class.java), requestCode)

inline fun <reified T> Activity.launchActivityForResult(requestCode: Int, intent: (Intent) -> Unit) {
    val i = Intent(this, T::class.java)
    intent(i)
    startActivityForResult(i, requestCode)
}

/**
 * The "_data" key must match the one getLaunchData reads.
 */
inline fun <reified T, reified D> Context.launchActivity(data: D? = null) =
        startActivity(Intent(this, T::class.java).putExtra("_data", toJson(data)))

inline fun <reified T, reified D> Context.launchActivity(data: D? = null, intent: (Intent) -> Unit) {
    // toJson(null) gives the string "null", so "_data" is always put. getLaunchData then reads
    // "null", which Gson turns back into null.
    val i = Intent(this, T::class.java).putExtra("_data", toJson(data))
    intent(i)
    startActivity(i)
}

inline fun <reified T, reified D> Activity.launchActivityForResult(requestCode: Int, data: D? = null) =
        startActivityForResult(Intent(this, T::class.java).putExtra("_data", toJson(data)), requestCode)

/**
 * The lambda runs after "_data" is put, so a lambda that puts its own "_data" replaces the
 * payload.
 */
inline fun <reified T, reified D> Activity.launchActivityForResult(requestCode: Int, data: D? = null, intent: (Intent) -> Unit) {
    val i = Intent(this, T::class.java).putExtra("_data", toJson(data))
    intent(i)
    startActivityForResult(i, requestCode)
}

/**
 * Returns null when the launching Intent carried no "_data" extra.
 */
inline fun <reified D> Activity.getLaunchData(): D? {
    val data = intent.getStringExtra("_data")
    return if (data != null) {
        // Uses D::class.java, so D's generic arguments are erased. A List<Foo> comes back holding
        // Gson's default map objects, not Foo. Malformed JSON makes Gson throw.
        Gson().fromJson(data, D::class.java)
    } else {
        null
    }
}
