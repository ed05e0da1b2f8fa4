/*
 * Adds ViewHolder shortcuts to the item view's context and parent transition, plus EditText
 * emptiness checks on trimmed text.
 */
package cz.telvotor.progresguru.utils.extensions

import android.content.Context
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import cz.telvotor.uiutils.views.startParentTransition

val RecyclerView.ViewHolder.context: Context
    get() = this.itemView.context

fun RecyclerView.ViewHolder.startParentTransition() {
    this.itemView.startParentTransition()
}

/**
 * Text made only of whitespace counts as empty.
 */
val EditText.isEmpty
    get() = this.text.trim().isEmpty()

val EditText.isNotEmpty
    get() = this.text.trim().isNotEmpty()
