package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.StringRes
import com.dorderio.app.model.Event
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import org.json.JSONObject

/**
 * A pager of picker pages shown in the editor's pull-out panel (images, videos, elements, fonts,
 * texts, audio). Subclasses add their pages in onPagesReset with [addPageWithTitle] and pass their
 * own arguments on to each page in insertPage.
 */
abstract class PickerPagerFragment : PagerScreenFragment(), OnlineSearchBox {

    // The search bar over the pages that search (the stock pages read their query from it)
    override val clearButton get() = findViewCached(R.id.bClear) as ImageView?
    override val searchField get() = findViewCached(R.id.etOnlineSearch) as TextInputEditText?
    override val searchLayout get() = findViewCached(R.id.rlSearch) as RelativeLayout?
    override val searchSettingsButton get() = findViewCached(R.id.bSearchSettings) as ImageView?
    override val shownSearchPage get() = pages.getOrNull(selectedPage)

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)
        initSearch()
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        onPageChanged(position, pages[position], fragments[position])
    }

    /** Whether the pager is still switching or loading its pages. */
    var isBusy: Boolean
        get() = loadingPages
        @JvmName("setPickerBusy")
        set(value) = setBusy(value)

    /** The editor's restrictions for the picked content, from the "argRestrictions" argument. */
    val restrictions: JSONObject
        get() = args.getString("argRestrictions")?.let { JSONObject(it) } ?: JSONObject()

    /** Adds a page whose tab shows the string [titleRes]; [testKey] becomes the tab's description. */
    fun addPageWithTitle(page: PagerScreen, @StringRes titleRes: Int, testKey: String? = null) {
        addPageRes(page, titleRes, 0, 0, testKey)
    }

    /** Adds a page whose tab shows [title]; [testKey] becomes the tab's description. */
    fun addPageWithResource(page: PagerScreen, title: CharSequence, testKey: String? = null) {
        addPage(page, title.toString(), 0, 0, testKey)
    }

    /** The index of the first page of [page], or -1 when the pager has none. */
    fun indexOfPage(page: PagerScreen): Int = pages.indexOf(page)

    /** Editor events for this picker (e.g. "cmdSilentUpdate" with new arguments). */
    open fun onEventMainThread(event: Event) {}
}
