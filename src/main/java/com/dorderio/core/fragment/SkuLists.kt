package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import com.dorderio.core.R

/**
 * A dialog list of [ITEM]s (the base of [OptionsDialogFragment]): the items come from
 * [createItems], the dialog title from [getDialogTitle], and the dialog kind from [type]. Views of
 * the content are looked up through [findCachedView], whose cache [clearViews] empties.
 */
abstract class SkuLists<ITEM> : RecyclerDialogScreenFragment<ITEM>() {

    /** How the list is shown: a native dialog, an alert or a bottom sheet. */
    open val type: Type get() = Type.ALERT

    override val dialogType: Type get() = type

    override val title: CharSequence? get() = getDialogTitle()

    private var savedState: Bundle? = null

    /** The items of the list; by default what [getCache] keeps. */
    open fun createItems(): List<ITEM> = getCache() ?: emptyList()

    /** The dialog's title, or null for none (then [titleRes] applies). */
    open fun getDialogTitle(): CharSequence? = null

    /** Whether rows are separated by dividers. */
    open fun hasDivider(): Boolean = true

    override val showsDividers: Boolean get() = hasDivider()

    /** The view with [id] in the content; by default looked up each time. */
    override fun findCachedView(id: Int): View? = view?.findViewById(id)

    /** Drops the views [findCachedView] keeps. */
    override fun clearViews() {}

    override fun getItemLayoutId(viewType: Int): Int =
        getItemLayout(viewType).takeIf { it != 0 } ?: R.layout.item_option

    override fun initContent(savedInstanceState: Bundle?) {
        savedState = savedInstanceState
        initViews(savedInstanceState)
        initRecycler()
    }

    /** Sets up the content's views before the list is filled. */
    open fun initViews(savedInstanceState: Bundle?) {}

    /** Fills the list with [createItems] (unless it holds items already) and sets it up. */
    open fun initRecycler() {
        if (items.isEmpty()) items.addAll(createItems())
        setupRecycler(savedState)
        loadIfNeeded()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
