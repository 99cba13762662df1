/*
 * Shows business categories in a full-height sheet and reports the one the user picks. With no
 * search text it lists the top-level categories. Tapping a row's expand button pushes that
 * category onto expandedItems and lists its subcategories, and the back button pops it again.
 * Typing text clears that stack and matches names across every level. expandedItems is the shared
 * state that decides which header row is shown and whether rows show breadcrumbs. Selecting a row
 * posts a cmdCategorySelected event and closes the sheet.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.loadBusinessCategoriesIfNeeded
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogScreenFragment
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.trimmedText
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.dialog_business_category_picker.*

class BusinessCategoryPicker : RecyclerDialogScreenFragment<BusinessCategory>() {

    override val screenName = "Business Category Picker"
    // Stack of categories the user has drilled into. The last element is the level being listed,
    // and an empty stack means the top list or search results.
    private val expandedItems = ArrayList<BusinessCategory>()

    override val dialogType = DialogScreenFragment.Type.SHEET
    override val isSheetFullHeight: Boolean
        get() = true

    override val layoutRes = R.layout.dialog_business_category_picker
    val isSearchHidden: Boolean
        get() = false

    override fun getCache(): List<BusinessCategory> {
        activity?.let { loadBusinessCategoriesIfNeeded(it) }
        val query = etSearch.trimmedText
        // While searching, match against every category rather than only the top level
        return if (query.isNotEmpty()) {
            // The match ignores case, so the query "bar" keeps both "Barber" and "Wine Bar".
            Cache.flatBusinessCategories.filter { it.name?.contains(query, true) == true }
        } else Cache.businessCategories
    }

    override fun getItemLayoutId(position: Int) = R.layout.item_business_category

    // With an empty stack the list is rebuilt from the cache. Otherwise the header shows the
    // deepest expanded category's name and the list shows its subcategories.
    fun updateExpandedView() {
        if (expandedItems.isEmpty()) refreshFromCache()
        else {
            val expandedItem = expandedItems.last()
            tvExpandedCategoryName.text = expandedItem.name
            setItems(expandedItem.subcategories)
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        dialog?.window?.setSoftInputMode(2)

        with(etSearch) {
            // Every text change reruns filter, so typing always leaves any drill-down.
            addAfterTextListener { s, _, _, _ ->
                filter(s.toString())
            }

            clearFocusOnImeAction()
        }

        bClose.setOnClickListener { dismiss() }

        // Back pops the stack and shows the parent level, or the top list once the stack is empty.
        bBack.setOnClickListener {
            // The guard means back on an empty stack does not throw; it just refreshes the top
            // list.
            if (expandedItems.isNotEmpty()) expandedItems.removeAt(expandedItems.lastIndex)
            updateExpandedView()
        }
    }

    override fun onItemClick(position: Int, v: View) {
        // The position indexes whichever list is showing: the top level, a subcategory level or
        // search results.
        Event("cmdCategorySelected", items[position]).postDelayed(0)
        dismiss()
    }

    override fun setItems(newItems: Collection<BusinessCategory>?) {
        // Switches the header inside a coroutine started by launchOnMain, while the items below
        // are passed on directly. The search row shows only while the stack is empty, and the
        // expanded-category header shows otherwise.
        lifecycleScope.launchOnMain {
            if (expandedItems.isEmpty()) {
                rlSearch.visibility = View.VISIBLE
                rlExpandedCategory.visibility = View.GONE
            } else {
                rlSearch.visibility = View.GONE
                rlExpandedCategory.visibility = View.VISIBLE
            }
        }

        // Every list, search results included, is sorted with BusinessCategory.comparator, and a
        // null list is passed on as null.
        super.setItems(newItems?.sortedWith(BusinessCategory.comparator))
    }

    override fun createViewHolder(type: Int, v: View): RecyclerViewHolder<BusinessCategory> {
        return ViewHolder(v)
    }

    private fun filter(text: String) {
        // Non-empty text always empties the stack, so deleting the search text back to "" lands on
        // the top-level list.
        if (text.isEmpty()) updateExpandedView()
        else {
            // A search always starts from the top and drops any drill-down.
            expandedItems.clear()
            val filtered = ArrayList<BusinessCategory>()
            val matches: List<BusinessCategory> = Cache.flatBusinessCategories
            for (item in matches.iterator()) {
                if (item.name?.contains(text, true) == true) filtered.add(item)
            }
            setItems(filtered)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerDialogScreenFragment<BusinessCategory>.ItemViewHolder(itemView) {
        val nameView = itemView.findViewById<TextView>(R.id.tvName)
        val breadcrumbsView = itemView.findViewById<TextView>(R.id.tvBreadcrumbs)

        private val expandView = itemView.findViewById<View>(R.id.bExpand)

        init {
            setOnPositionClickListener(expandView) { position ->
                val item = items[position]
                // Pushes the tapped row's category, making it the level that is shown next.
                expandedItems += item
                updateExpandedView()
            }
        }

        override fun bind(position: Int, item: BusinessCategory) {
            nameView.text = item.name

            with(breadcrumbsView) {
                // Breadcrumbs appear only for search results, where a match can come from any
                // depth. A breadcrumb string that trims to empty still hides the view.
                val isTopLevelMatch = expandedItems.isEmpty() && etSearch?.trimmedText?.isNotEmpty() == true
                visibility = if (isTopLevelMatch) {
                    text = item.getBreadcrumbs(Cache.businessCategories)
                    if (this.trimmedText.isNotEmpty()) View.VISIBLE else View.GONE
                } else View.GONE
            }

            // Only categories with subcategories get an expand button, so a leaf is never pushed
            // onto the stack.
            expandView.visibility = if(item.subcategories.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }
}
