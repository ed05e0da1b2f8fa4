package cz.telvotor.uiutils

import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * HTML text for a TextView; null gives empty text.
 */
fun String?.toHtml(): Spanned = HtmlCompat.fromHtml(this ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
