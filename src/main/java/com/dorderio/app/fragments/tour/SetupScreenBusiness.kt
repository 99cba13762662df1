/*
 * Shows a setup step where the user picks one business category, moving into subcategories or
 * searching across all categories, and then saves the choice. In onCreate, the user type comes
 * from the cached user details. If there is none, onActivityCreated reports it and leaves the
 * screen. The selected category keys live in selectedCategories. They are seeded once from cached
 * "company_industry" values, kept across recreation through the saved state bundle, and sent on
 * submit before moving to the employees step. categoryStack records which category is expanded,
 * and every list refresh draws from the last entry or from the top-level or search results.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.core.base.dpAsPx
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.base.hideKeyboard
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.hexColor
import com.dorderio.core.base.readString
import com.dorderio.core.base.runOnUi
import com.dorderio.core.base.string
import com.dorderio.core.base.textPrimary
import com.dorderio.core.base.textSecondary
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.canCommitTransactions
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.hideKeyboardOnDone
import com.dorderio.core.util.launchIgnoringCancellation
import com.dorderio.core.util.logException
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.read
import com.dorderio.core.util.textString
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.write
import com.dorderio.presentations.R
import com.google.android.material.color.MaterialColors
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_setup_business.*

class SetupScreenBusiness : AccountSetupRecyclerScreen<BusinessCategory>() {
    companion object {
        private const val ARG_CATEGORIES = "CATEGORIES"
    }

    override val screen = Screen.SETUP_BUSINESS
    override fun getLayoutRes(): Int = R.layout.fragment_setup_business
    val hasEdgeToEdgeBottomInset: Boolean get() = false
    val forceAdjustPan: Boolean get() = true
    override val refreshesFromNetwork: Boolean get() = false

    // Zero means not yet computed. The first ViewHolder fills both, and bind uses them to tint the
    // parent-category line in search results.
    var selectedTextColor = 0
    var unselectedTextColor = 0

    override fun headerView(): View? = llTopHalf

    // True after recreation from saved state, or once getCache has seeded the selection. This
    // keeps later refreshes from re-adding cached values on top of what the user changed.
    var restoringState = false
    var userType: UserType? = null
    // Holds category keys, not display names. onItemClick keeps at most one entry.
    var selectedCategories = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        restoringState = savedInstanceState != null
        // Only the first stored general-use value is read. It is matched against UserType names
        // after conversion with toEnumName.
        Cache.userDetails?.get("dorderio_general_use")?.firstOrNull()?.let {
            // A stored general-use value with no matching UserType leaves the user type null.
            userType = UserType.values().find { type -> type.name == it.toEnumName() }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        val padding = 16.dpAsPx.toInt()
        recyclerView.apply {
            setPadding(padding, 0, padding, padding)
        }

        // With no user type, the description, search and back wiring are skipped, because
        // onActivityCreated moves away from this screen.
        if (userType == null)
            return

        tvDescription.text = userType?.let {
            buildString {
                append(formatString(R.string.i_want_to_create_content_for_s, it.toHtml(requireActivity())))
                append('\n')
                append(
                    when (it) {
                        UserType.NONPROFIT -> string(R.string.our_main_area_of_expertise_is)
                        else -> string(R.string.our_main_business_is)
                    }
                )
            }.fromHtml()
        }

        // A saved list replaces the current one. Without it, getCache seeds the selection from
        // cached details instead.
        if (savedInstanceState?.containsKey(ARG_CATEGORIES) == true)
            savedInstanceState.read(ARG_CATEGORIES, object : TypeToken<MutableList<String>>() {})
                ?.let { selectedCategories = it }

        // Clients may continue without choosing a category. Other types need at least one selected
        // key.
        setNextEnabled(userType == UserType.CLIENTS || selectedCategories.isNotEmpty())
        etSearch.onTextChanged { s, _, _, _ ->
            filterCategories(s.toString())
        }

        etSearch.hideKeyboardOnDone()

        bBack.setOnClickListener { goBack2() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without a user type this step can't be shown, so report it and leave
        if (userType == null) {
            // The message carries the stored details preference string, so the logged and
            // support-reported exception shows what was cached.
            val e = IllegalStateException(userPrefs.readString("prefsKeyDetails"))
            logException(e)
            activity?.contactSupport(exception = e)

            // Pops back when a transaction is allowed and there is something on the back stack.
            // Otherwise it opens the user-type step directly.
            if (canCommitTransactions() && parentFragmentManager.backStackEntryCount > 0)
                goBack2()
            else
                show(Screen.SETUP_USER_TYPE, false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.write(ARG_CATEGORIES, selectedCategories, object : TypeToken<MutableList<String>>() {})
    }

    override fun getCache(): List<BusinessCategory> {
        activity?.hideKeyboard()

        // Seeding happens once. Stored names that match no known category key are dropped. For
        // example, stored ["a","zz"] where only "a" is a key adds just "a".
        if (!restoringState) {
            val details = Cache.userDetails!!

            details["company_industry"]?.let { names ->
                selectedCategories.addAll(names.map { name ->
                    Cache.allBusinessCategories.find { it.key == name }?.key
                }.filterNotNull())

                if (userType != UserType.CLIENTS) {
                    // Clients keep the enabled state set in onCreateView, so only other types
                    // re-check it after seeding.
                    runOnUi(0L) {
                        setNextEnabled(selectedCategories.isNotEmpty())
                    }
                }
            }
            restoringState = true
        }

        // etSearch can be null once the view is gone. Null or empty text gives the top-level list,
        // and any other text gives a case-insensitive match over all categories.
        val s = etSearch?.textString()

        return if (!s.isNullOrEmpty()) {
            Cache.allBusinessCategories.filter {
                it.name?.contains(s, true) == true
            }
        } else {
            Cache.businessCategories
        }
    }

    // The path of expanded categories, with the last entry being the one shown. When empty, the
    // list shows the top level or search results.
    val categoryStack = ArrayList<BusinessCategory>()

    override fun setItems(items: Collection<BusinessCategory>?) {
        lifecycleScope.launchIgnoringCancellation {
            // The search row appears only at top level, and the expanded-category header only
            // while drilled in.
            if (categoryStack.isEmpty()) {
                rlSearch?.visibility = View.VISIBLE
                rlExpandedCategory?.visibility = View.GONE
            } else {
                rlSearch?.visibility = View.GONE
                rlExpandedCategory?.visibility = View.VISIBLE
            }
        }

        super.setItems(items?.sortedWith(BusinessCategory.comparator))
    }

    override fun refreshFromCache() {
        // When drilled in, the list shows the subcategories of the last expanded category, titled
        // with its name.
        if (categoryStack.isEmpty())
            super.refreshFromCache()
        else {
            val category = categoryStack.last()

            tvExpandedCategoryName?.text = category.name
            setItems(category.subcategories)
        }
    }

    fun filterCategories(text: String) {
        // Empty text returns to the current level. Non-empty text leaves any expanded category and
        // shows flat matches, but only after loading.
        if (text.isEmpty())
            refreshFromCache()
        else if (isLoaded) {
            categoryStack.clear()
            setItems(Cache.allBusinessCategories.filter {
                it.name?.contains(text, true) == true
            })
        }
    }

    // Back first closes one expanded level. It leaves the screen only when nothing is expanded.
    override fun handleBackPress(): Boolean {
        if (categoryStack.isEmpty())
            return super.handleBackPress()

        categoryStack.removeAt(categoryStack.lastIndex)

        // Leaving the last expanded category returns to the search results, if any
        if (categoryStack.isEmpty() && etSearch.textString().isNotEmpty()) {
            filterCategories(etSearch.textString())
            return true
        }

        refreshFromCache()
        return true
    }

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        // 0 and 8 are the values of View.VISIBLE and View.GONE.
        setProgressVisibility(if (refreshing) 0 else 8)
    }

    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        1 -> R.layout.item_business_category_selected
        else -> R.layout.item_business_category_unselected
    }

    override fun getItemViewType(position: Int): Int {
        val category = items[position]

        // Type 1 selects the selected-item layout in getItemLayoutId. Items without a key always
        // use the unselected layout.
        return if (category.key != null && selectedCategories.contains(category.key))
            1
        else
            0
    }

    override fun createViewHolder(viewType: Int, v: View) = ViewHolder(v)

    override fun onItemClick(position: Int, v: View) {
        val category = items[position]

        if (category.key != null) {
            // Tapping an already selected category removes it, so the selection can become empty.
            val wasSelected = selectedCategories.remove(category.key)

            if (!wasSelected) {
                // Previously selected items found in the current list are collected so they can be
                // redrawn as unselected. For example, with "a" selected, tapping "b" leaves ["b"]
                // and rebinds "a". A selected key not in the current list is dropped without a
                // redraw.
                val list = mutableListOf<BusinessCategory>()

                selectedCategories.toList().forEach { name ->
                    items.find { it.key == name }?.let {
                        list.add(it)
                    }
                }

                // Only one category can be selected at a time
                selectedCategories.clear()
                selectedCategories.add(category.key!!)
                list.forEach { previous -> updateItem(previous) }
            }

            notifyItemChanged(position)
            setNextEnabled(userType == UserType.CLIENTS || selectedCategories.isNotEmpty())
        }
    }

    override fun submit() {
        // One "company_industry" pair is sent per selected key, so an empty selection sends none.
        // An error hides the progress indicator and returns true. Success records each value in
        // analytics and opens the employees step.
        if (isLoaded) {
            setProgressVisibility(0)

            activity?.apply {
                updateUserDetails(*selectedCategories.map {
                    "company_industry" to it
                }.toTypedArray(), onError = {
                    setProgressVisibility(8)
                    true
                }, onSuccess = {
                    selectedCategories.forEach { selected ->
                        Analytics.track("company_industry", mapOf("value" to selected))
                    }

                    show(Screen.SETUP_EMPLOYEES, false)
                })
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerScreenFragment<BusinessCategory>.BaseItemHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.tvName)
        /**
         * Null when the name view is not Checkable. Selection then shows only through the item
         * layout.
         */
        val checkBox = nameText as? Checkable
        val expandButton: View = itemView.findViewById(R.id.bExpand)

        init {
            // Computed once, from the first holder's context, by blending the primary and
            // secondary text colors over the background at full opacity.
            if (selectedTextColor == 0 || unselectedTextColor == 0) {
                val background = itemView.context.backgroundColor
                selectedTextColor = MaterialColors.layer(background, textPrimary(itemView.context), 1f)
                unselectedTextColor = MaterialColors.layer(background, textSecondary(itemView.context), 1f)
            }

            // Expanding pushes the tapped category and redraws the list with its subcategories.
            setOnPositionClickListener(expandButton) { position ->
                categoryStack.add(items[position])
                refreshFromCache()
            }
        }

        override fun bind(position: Int, item: BusinessCategory) {
            val checked = item.key?.let { selectedCategories.contains(it) } == true
            checkBox?.isChecked = checked

            // While searching at the top level, show the parent category above the name
            nameText.text = if (categoryStack.isEmpty() && etSearch?.textString()?.isNotEmpty() == true) {
                item.parentName(Cache.businessCategories).let {
                    if (it.isNullOrEmpty()) {
                        item.name
                    } else {
                        ("<font color='${hexColor(if (checked) selectedTextColor else unselectedTextColor)}'>" +
                                "${TextUtils.htmlEncode(it)}</font><br/>" +
                                "${item.name?.let { name -> TextUtils.htmlEncode(name) }}").fromHtml()
                    }
                }
            } else item.name

            (if (item.subcategories.isEmpty()) View.GONE else View.VISIBLE).let { expandButton.visibility = it }
        }
    }
}
