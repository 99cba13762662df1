/*
 * SearchView that takes its suggestions from an ArrayAdapter. Assigning adapter stores it, passes
 * it to autoComplete when that exists and refreshes it, while cursor adapters given through
 * setSuggestionsAdapter are ignored.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.cursoradapter.widget.CursorAdapter

open class ArrayAdapterSearchView : SearchView {

    var adapter: ArrayAdapter<Any>? = null
        set(value) {
            field = value
            autoComplete?.setAdapter(value)
            value?.notifyDataSetChanged()
        }

    override fun setSuggestionsAdapter(adapter: CursorAdapter) {
        // Do nothing.
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
