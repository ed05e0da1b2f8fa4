/*
 * Shortcuts that resolve colours, drawables, strings and dp or sp sizes from a Context or a View,
 * passing the work to ContextCompat and TypedValue.applyDimension.
 */
package cz.telvotor.uiutils

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat

/**
 * The colour resource id resolved against this context's theme.
 */
fun Context.color(id: Int): Int = ContextCompat.getColor(this, id)

/**
 * This function and Context.color both compile to a static color(Context, int), so this one needs
 * a different JVM name.
 */
@JvmName("colorOf")
fun color(context: Context, id: Int): Int = context.color(id)

fun View.color(id: Int): Int = context.color(id)

/**
 * Throws when id names no drawable.
 */
fun drawable(context: Context, id: Int): Drawable = ContextCompat.getDrawable(context, id)!!

/**
 * dp in whole pixels of this context's display.
 */
fun Context.getDp(dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

/**
 * Truncates toward zero like the Context form: 5 dp at density 1.5 is 7.5 and gives 7.
 */
fun View.getDp(dp: Int): Int = context.getDp(dp)

/**
 * sp in pixels, scaled by the user's font size.
 */
fun View.getSp(sp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)

fun View.getString(resId: Int): String = context.getString(resId)

/**
 * This many dp in whole pixels of the device's display, for code that has no context.
 */
val Int.dp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, toFloat(), Resources.getSystem().displayMetrics
    ).toInt()
