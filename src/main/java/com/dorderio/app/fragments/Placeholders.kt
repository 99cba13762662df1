/*
 * Shows the app's layout formats as one flat list with no paging: each relevant category row is
 * followed by rows for its enabled, usable formats. getCache builds that list from the injected
 * formatsRepository, onRefresh reloads it instead of fetching, and getItemViewType picks the root
 * or leaf layout for each row. Tapping a format row opens the generated-templates screen with that
 * format as JSON.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.toJson
import com.dorderio.core.view.ImageView
import com.dorderio.presentations.R
import com.dorderio.core.util.withArgs as setArgs
import javax.inject.Inject

@StabilityInferred(parameters = 0)
class Placeholders : Hilt_Placeholders() {

    override var canRefresh = true
    // Its rows are the formats kept in formatsRepository (getCache): a refresh shows them again (onRefresh)
    override val refreshesFromNetwork = false
    override fun getLayoutRes() = R.layout.fragment_placeholders
    override val isPaginated = false
    override val contentView: View? get() = findViewByIdCached(ViewIds.rlContent) as RelativeLayout?
    override val screen = Screen.PLACEHOLDERS

    @Inject lateinit var formatsRepository: FormatsRepository

    private val viewsById = mutableMapOf<Int, View?>()

    /**
     * A category is added before its formats, so each header row comes first with its formats
     * after it; a category with no usable formats still gets its own row.
     */
    override fun getCache(): List<FormatCategory> = ArrayList<FormatCategory>().apply {
        formatsRepository.categories
            .filter { it.isRelevantToApp }
            .forEach {
                add(it)
                addAll(it.formats.filter { frmt -> frmt.isEnabled() && frmt.isUsable(it) })
            }
    }

    override fun getItemLayoutId(viewType: Int): Int = when (viewType) {
        1 -> R.layout.item_format_root_placeholders
        else -> R.layout.item_format_leaf
    }

    override fun onRefresh() {
        reloadItems()
    }

    /**
     * Rows with formats use type 1 (the root layout) and rows with an empty formats list use type
     * 2 (the leaf layout).
     */
    override fun getItemViewType(position: Int) = if (items[position].formats.isEmpty()) 2 else 1

    /**
     * The content area becomes 1.5 times the tab bar height; multiplying first means a 33px height
     * gives 99 / 2 = 49px.
     */
    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        (findViewByIdCached(ViewIds.rlContent) as RelativeLayout).layoutParams.height = dimenPx(R.dimen.tab_layout_height) * 3 / 2

        (findViewByIdCached(ViewIds.bSettings) as ImageView).setOnClickListener(FragmentClickListener(this, 4))

        // Keeps up to 20 spare holders for each of the two view types.
        setMaxRecycledViews(1, 20)
        setMaxRecycledViews(2, 20)
    }

    override fun clearViewCache() {
        viewsById.clear()
    }

    /**
     * Same caching as PaginatedRecyclerScreenFragment's, backed by this class's own map, which clearViewCache
     * empties.
     */
    fun findViewByIdCached(id: Int): View? = viewsById.getOrPut(id) {
        // A view that is not found returns null without being stored, so it is looked up again on
        // the next call.
        view?.findViewById(id) ?: return null
    }

    override fun onItemClick(position: Int, v: View) {
        // Only format rows open a screen; category rows, and a screen with no toolbarActivity, do
        // nothing.
        val format = items[position] as? LayoutFormat ?: return

        toolbarActivity?.let { activity ->
            val fragment = Screen.GENERATED_TEMPLATES.create()
            fragment.setArgs("argLayoutFormat" to format.toJson())
            activity.showFragment(fragment, R.id.container, Transition.OPEN, true, true)
        }
    }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<FormatCategory> {
        return FormatViewHolder(v)
    }

    inner class FormatViewHolder(itemView: View): BaseItemHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tvName)

        override fun bind(position: Int, item: FormatCategory) {
            // A category shows its title; a format with no title shows its dimensions, otherwise
            // its title and dimensions together.
            nameView.text = when {
                item !is LayoutFormat -> item.title
                item.title.isNullOrEmpty() -> item.dimensionsText
                else -> formatString(R.string.s1_s2_in_brackets, item.title, item.dimensionsText)
            }
        }
    }

    companion object
}
