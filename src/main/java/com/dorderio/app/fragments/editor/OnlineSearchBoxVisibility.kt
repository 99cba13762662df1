/*
 * Text-change callback that toggles the search box's clear button by whether the current text is
 * empty.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import kotlin.jvm.internal.Lambda

internal class OnlineSearchBoxVisibility(private val searchBox: OnlineSearchBox) : Lambda<Unit>(4), Function4<CharSequence, Int, Int, Int, Unit> {

    override fun invoke(
        s: CharSequence,
        @Suppress("UNUSED_PARAMETER") start: Int,
        @Suppress("UNUSED_PARAMETER") before: Int,
        @Suppress("UNUSED_PARAMETER") count: Int
    ) {
        // GONE frees its layout space; a null button is skipped.
        searchBox.clearButton?.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
    }
}
