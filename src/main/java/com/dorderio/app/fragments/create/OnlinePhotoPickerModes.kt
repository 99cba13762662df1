package com.dorderio.app.fragments.create

/*
 * States of the online photo picker that its click and empty-list handling ask for.
 */

/** The picker was opened from a brand kit (a brand kit context was passed): a pick goes to that brand kit's assets. */
internal val OnlinePhotoPicker.isAssetPickerMode: Boolean
    get() = brandKitContext != null

/** The empty list says "no results" only after the user searched for something (a text or a category). */
internal val OnlinePhotoPicker.showsNoResultsMessage: Boolean
    get() = lastSearchText.isNotEmpty() || category.isNotEmpty()

/** The search filter options offered (Cache.searchFilterOptions): all of them selected and none excluded filters nothing. */
internal val OnlinePhotoPicker.searchParams: List<Any>
    get() = com.dorderio.app.model.Cache.searchFilterOptions

/**
 * 1 while the picker's view exists (it is kept as a page of its pager even when another page is
 * shown), 0 without a view. A picker out of sight still takes a pick from the image options only as
 * such a kept page while another page is current. GUESS: no setter in the tree; read from the one
 * check that uses it ("cmdMediaSelected").
 */
internal val OnlinePhotoPicker.viewState: Int
    get() = if (view != null) 1 else 0
