/*
 * Resolves a theme attribute to the resource it points at, and lists three selectable themes, each
 * pairing a label string with an AppCompat night mode.
 */
package cz.telvotor.progresguru.ui.utils

import android.content.Context
import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import cz.telvotor.progresguru.R

object ThemeUtil {

	fun getResourceId(c: Context, @AttrRes attr: Int): Int {
		val a = c.obtainStyledAttributes(intArrayOf(attr))
		val resId = a.getResourceId(0, -1) // read first field of int[]
		// The typed array is recycled before the check, so it is released even when the call then
		// throws.
		a.recycle()
		// -1 is the default passed above, so it marks an attribute that resolved to no resource.
		if (resId == -1) {
			throw IllegalArgumentException("Resource with attr=$attr not found")
		}
		return resId
	}

	enum class Theme(@param:StringRes val nameId: Int, @param:AppCompatDelegate.NightMode val nightMode: Int) {

		DAY_NIGHT(R.string.pref_theme_daynight, AppCompatDelegate.MODE_NIGHT_AUTO),
		DAY(R.string.pref_theme_day, AppCompatDelegate.MODE_NIGHT_NO),
		NIGHT(R.string.pref_theme_night, AppCompatDelegate.MODE_NIGHT_YES)
	}
}
