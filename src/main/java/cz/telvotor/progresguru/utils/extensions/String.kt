/*
 * Email check: text is non-empty and fully matches the platform EMAIL_ADDRESS pattern.
 */
package cz.telvotor.progresguru.utils.extensions

import android.text.TextUtils
import android.util.Patterns

inline val String.isEmail
    get() = !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()
