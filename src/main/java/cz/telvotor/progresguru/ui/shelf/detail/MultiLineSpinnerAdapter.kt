/*
 * Spinner adapter that builds its rows as plain TextViews in code, wrapping long text. getView and
 * getDropDownView share bind. bind reuses a recycled TextView or makes one, sets the text from the
 * caller's lambda and bolds the open-list row that the spinner has selected.
 */
package cz.telvotor.progresguru.ui.shelf.detail

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.TextView

/**
 * Spinner adapter whose rows wrap long texts onto more lines instead of cutting them. text gives
 * the row text of an item and its position; in the drop-down the spinner's selected row is bold.
 */
class MultiLineSpinnerAdapter<T>(
    private val spinner: Spinner,
    private val context: Context,
    private val textColor: Int,
    private val text: (T, Int) -> String
) : BaseAdapter() {

    /**
     * Setting new data redraws the spinner.
     */
    var data: List<T> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getCount() = data.size

    override fun getItem(position: Int): T = data[position]

    /**
     * Ids are positions, so they do not follow an item when data is replaced.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return bind(convertView, position, false)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The closed spinner view is never bold; only the open list marks the selected row.
        return bind(convertView, position, position == spinner.selectedItemPosition)
    }

    private fun bind(convertView: View?, position: Int, selected: Boolean): TextView {
        // A recycled view that is not a TextView is dropped and a new one is made.
        val view = convertView as? TextView ?: createView()
        view.text = text(getItem(position), position)
        // The typeface is set on every bind, because a recycled row may still be bold.
        view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        return view
    }

    private fun createView() = TextView(context).apply {
        // dp truncates: at density 2.625, 12 dp is 31.5 and becomes 31 px.
        val padding = dp(12)
        setPadding(dp(16), padding, dp(16), padding)
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // No line limit, so a long chapter name takes as many lines as it needs.
        isSingleLine = false
        maxLines = Int.MAX_VALUE
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun dp(value: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics
    ).toInt()
}
