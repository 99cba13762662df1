package com.dorderio.core.view

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import androidx.annotation.ColorInt
import java.text.Normalizer
import java.util.Locale

/**
 * The dropdown adapter of a search or auto-complete field: shows [items], already chosen for
 * [query], as they are (the field's typing does not filter them again), with the parts that match
 * the query in bold when [highlight] is on.
 */
class SuggestionAdapter<T>(
    context: Context,
    private val query: String,
    items: List<T>,
    private val highlight: Boolean = true
) : ArrayAdapter<T>(context, android.R.layout.simple_dropdown_item_1line, ArrayList(items)) {

    /**
     * A suggestion with an id ([modelId]) that tells the screen what picking it does, shown as
     * [title]; [highlight] off keeps the title plain, [titleColor] colours it.
     */
    class SearchItem(
        val id: String,
        val title: String,
        val highlight: Boolean = true,
        @ColorInt val titleColor: Int? = null
    ) {
        val modelId: String get() = id

        /** The id, as screens that act on a picked suggestion read it. */
        val key: String get() = id

        override fun toString() = title
    }

    /** Matches a text against a query, ignoring case and accents, at word starts or anywhere. */
    class Matcher(private val atWordStart: Boolean) {
        fun matches(text: String?, query: String): Boolean {
            if (query.isBlank()) return true
            val normalizedText = normalize(text ?: return false)
            val normalizedQuery = normalize(query.trim())

            return if (atWordStart)
                wordStarts(normalizedText).any { normalizedText.startsWith(normalizedQuery, it) }
            else
                normalizedText.contains(normalizedQuery)
        }
    }

    companion object {
        /** Matches at the start of any word of the text. */
        val defaultMatcher = Matcher(true)

        private val anywhereMatcher = Matcher(false)

        /** Whether [text] matches [query], at the start of one of its words or, without [atWordStart], anywhere. */
        fun matches(text: String?, query: String, atWordStart: Boolean = true): Boolean =
            (if (atWordStart) defaultMatcher else anywhereMatcher).matches(text, query)

        /** Lower case without accents; keeps the length of plain text so indexes still line up. */
        private fun normalize(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
                .lowercase(Locale.getDefault())

        private fun wordStarts(text: String): List<Int> =
            text.indices.filter { it == 0 || !text[it - 1].isLetterOrDigit() && text[it].isLetterOrDigit() }
    }

    private val allItems = ArrayList(items)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val item = getItem(position)
        (view as? TextView ?: view.findViewById<TextView>(android.R.id.text1))?.text = styled(item)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        getView(position, convertView, parent)

    private fun styled(item: T?): CharSequence {
        val text = item?.toString().orEmpty()
        val searchItem = item as? SearchItem
        val spannable = SpannableString(text)

        searchItem?.titleColor?.let {
            spannable.setSpan(ForegroundColorSpan(it), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val needle = query.trim()
        if (highlight && searchItem?.highlight != false && needle.isNotEmpty()) {
            val haystack = normalize(text)
            val normalizedNeedle = normalize(needle)
            // Only a plain normalisation keeps indexes in step with the shown text.
            if (haystack.length == text.length) {
                var start = haystack.indexOf(normalizedNeedle)
                while (start >= 0 && normalizedNeedle.isNotEmpty()) {
                    spannable.setSpan(StyleSpan(Typeface.BOLD), start, start + normalizedNeedle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    start = haystack.indexOf(normalizedNeedle, start + normalizedNeedle.length)
                }
            }
        }

        return spannable
    }

    private val keepAllFilter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
            values = allItems
            count = allItems.size
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if ((results?.count ?: 0) > 0) notifyDataSetChanged() else notifyDataSetInvalidated()
        }

        override fun convertResultToString(resultValue: Any?): CharSequence = resultValue?.toString().orEmpty()
    }

    /** Keeps every suggestion: they were picked for [query] already. */
    override fun getFilter(): Filter = keepAllFilter
}
