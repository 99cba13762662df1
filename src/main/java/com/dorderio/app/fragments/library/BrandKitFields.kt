/*
 * Shows a list of brand kit fields and lets the user add, edit or pick one. The rows are the
 * top-level BrandKitField entries that have a value in brandKitValues. Those values come from
 * Cache.details when the screen is created and after each edit, or from
 * userRepository.getUserDetails() while shouldRefresh() holds. setItems records whether any
 * top-level field is still missing, rebuilds the options menu on the main thread, and opens the
 * add selector once if an add flow is pending. Tapping a row either edits the field (manager
 * context) or, after the access check, posts an event carrying the chosen text and goes back.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.isLibraryFreeForGuest
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.showFragmentError
import com.dorderio.app.utilities.showOfflineError
import com.dorderio.app.utilities.showUpgradeDialog
import com.dorderio.app.utilities.requestLogin as startLogin
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.alertCompatSelectorForFragment
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import kotlinx.coroutines.launch

class BrandKitFields : RecyclerScreenFragment<BrandKitField>() {

    /**
     * The source of user details for both network paths, refreshFromNetwork and the add action; as
     * a var it can be reassigned before either runs.
     */
    var userRepository: UserRepository = Dorderio.userRepository

    inner class BrandKitFieldViewHolder(v: View) : BaseItemHolder(v) {
        val titleView: TextView = v.findViewById(R.id.tvTitle)
        val contentView: TextView = v.findViewById(R.id.tvContent)

        override fun bind(i: Int, item: BrandKitField) {
            val f = item
            // Tags the row view by the field's key, falling back to its lowercase name when the
            // key is empty.
            brandKit.fieldList.button.set(itemView, f.key.ifEmpty { f.nameLowercase })
            titleView.text = f.title
            // Content stays null until brandKitValues is loaded.
            contentView.text = brandKitValues?.let { f.getValue(it) }
        }
    }

    override val screen = Screen.BRAND_KIT_FIELDS

    /**
     * Set in setItems to true once no top-level field is left to add; getMenuRes reads it.
     */
    var allFieldsAdded = false
    /**
     * When true, the next setItems opens the add selector once, then clears this flag and its
     * argument.
     */
    var addFlow = false
    /**
     * In this mode a pick posts cmdTextChanged with the bare text instead of
     * cmdBrandKitElementSelected.
     */
    var replaceTextMode = false
    /**
     * Values keyed by detail name; while null, availableFields is empty.
     */
    var brandKitValues: Map<String, Collection<String>>? = null
    /**
     * Its isManager decides whether a tap edits or selects; it also travels as the secondary
     * payload of selection events.
     */
    var brandKitContext = BrandKitContext.assetsContext

    /**
     * A network fetch is wanted only while isNotLoggedIn() holds and no values are loaded yet.
     */
    override fun shouldRefresh() = isNotLoggedIn() && brandKitValues == null

    /** The user's details as the fields read them: each detail's values as text (a single value as a list of one). */
    private fun Map<String, Any?>.toFieldValues(): Map<String, Collection<String>> =
        mapValues { (_, value) -> (value as? Collection<*>)?.mapNotNull { it?.toString() } ?: listOfNotNull(value?.toString()) }

    override fun refreshFromNetwork() {
        if (isNotLoggedIn()) {
            activity?.lifecycleScope?.launch {
                when (val response = userRepository.getUserDetails()) {
                    is UserDetailsResponse.Success -> {
                        // A Success with null data sets brandKitValues to null, so the rebuilt
                        // list is empty.
                        brandKitValues = response.data?.toFieldValues()
                        refreshItems()
                        stopRefreshing()
                    }
                    else -> {
                        stopRefreshing()
                        // On failure the spinner stops in every case, but the error shows only
                        // when the screen is visible.
                        if (userVisible)
                            showFragmentError(R.string.we_could_not_process_your_request_at_this_time)
                    }
                }
            }
        } else {
            // Rows are rebuilt from whatever brandKitValues already holds.
            refreshItems()
            stopRefreshing()
        }
    }

    private fun addNew() {
        // The selector lists the titles in this same order, so the chosen position indexes
        // straight back into remainingFields.
        val remainingFields = BrandKitField.values()
            .filter { it.parent == null }
            .minus(items)
        alertCompatSelectorForFragment(
            getTextResource(R.string.add_new),
            remainingFields.map { it.title }
        ) { position ->
            val field = remainingFields[position]

            // Access is checked after the choice and before the editor opens; on refusal nothing
            // is added.
            if (!ensureBrandKitAccess(false))
                return@alertCompatSelectorForFragment

            activity?.let { act ->
                field.edit(act, null) {
                    brandKitValues = Cache.details
                    // The field is inserted at its index in availableFields, which keeps enum
                    // order; if availableFields becomes [A, C, D] after adding C, then p is 1 and
                    // C lands between A and D.
                    val p = availableFields.indexOf(field)
                    add(p, field)
                    scrollToPosition(toAdapterPosition(p), null)
                }
            }
        }.showDialog()
    }

    /**
     * Returns true only when the user may proceed; each refusing branch also starts login or shows
     * the upgrade prompt.
     */
    private fun ensureBrandKitAccess(requireFreeIfPossibleToCheckLocally: Boolean) = when {
        !isNotLoggedIn() && isLibraryFreeForGuest() -> {
            startLogin(3)
            false
        }
        !isLibraryUnlocked() -> {
            showFragmentToastRes(R.string.upgrade_now_to_unlock_brand_kit)
            // The upgrade label reads "Use <screenName>" for a tap on a row and "Add <screenName>"
            // for the add action.
            activity.showUpgradeDialog("${if (requireFreeIfPossibleToCheckLocally) "Use" else "Add"} $screenName")
            false
        }
        else -> true
    }

    // Overrides (RecyclerScreenFragment) -------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments?.containsKey("argBrandKitContext") == true)
            // The context is read by ordinal, so the int must be a valid BrandKitContext index;
            // without the argument the default context stays.
            brandKitContext = BrandKitContext.values()[requireArguments().getInt("argBrandKitContext")]
        addFlow = arguments?.getBoolean("argAddFlow") == true
        replaceTextMode = arguments?.getBoolean("argEditorReplaceText") == true
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        brandKit.fieldList.set(recyclerView)
        val padding = dpToPx(4).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)
        // Seeds the values from the cache, so rows can show before any network call.
        brandKitValues = Cache.details
    }

    // Once every field has been added there is no add action to offer
    override fun getMenuRes(): Int = if (allFieldsAdded) -2 else R.menu.add

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        brandKit.fieldList.button.add.set(menu.findItem(R.id.add))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.add -> {
                // Before the list has loaded, a tap only sets addFlow; setItems then opens the
                // selector once items arrive.
                if (!isLoaded) {
                    addFlow = true
                    return true
                }
                // Here the values are fetched first, and the selector opens only on success; a
                // failure shows the offline error instead.
                if (shouldRefresh()) {
                    setRefreshing(true)
                    activity?.lifecycleScope?.launch {
                        when (val response = userRepository.getUserDetails()) {
                            is UserDetailsResponse.Success -> {
                                brandKitValues = response.data?.toFieldValues()
                                stopRefreshing()
                                refreshItems()
                                addNew()
                            }
                            else -> {
                                stopRefreshing()
                                showOfflineError()
                            }
                        }
                    }
                    return true
                }
                addNew()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Top-level fields (no parent) whose value in brandKitValues is non-null, in enum order.
     */
    val availableFields: List<BrandKitField>
        get() = brandKitValues?.let { keys ->
            BrandKitField.values().filter { it.parent == null && it.getValue(keys) != null }
        } ?: listOf()

    /** The list shows [availableFields] (the first commit's override of the list's kept items). */
    override val cachedItems: List<BrandKitField> get() = availableFields

    override fun getItemLayout(viewType: Int) = R.layout.item_brand_kit_field

    fun onItemEdit(position: Int, v: View) {
        val data = items[position]
        activity?.let { act ->
            data.edit(act, data.getValue(brandKitValues!!)) {
                brandKitValues = Cache.details

                updateItem(position)
            }
        }
    }

    override fun onItemClick(position: Int, v: View) {
        val data = items[position]
        // Manager contexts edit on tap, just as onItemEdit does; other contexts select a value and
        // leave the screen.
        if (brandKitContext.isManager) {
            activity?.let { act ->
                data.edit(act, data.getValue(brandKitValues!!)) {
                    brandKitValues = Cache.details

                    updateItem(position)
                }
            }
        } else {
            if (!ensureBrandKitAccess(true))
                return

            if (data.isGroup) {
                // A group offers its own value first, then each child's non-empty value; a group
                // value "Acme" with children "acme.com", null and "" gives ["Acme", "acme.com"].
                val values = data.children
                    .map { it.getValue(brandKitValues!!) }
                    .mapNotNull { if (it.isNullOrEmpty()) null else it }
                    .toMutableList().apply { add(0, data.getValue(brandKitValues!!)!!) }
                alertCompatSelectorForFragment(data.title, values) { p ->
                    if (replaceTextMode)
                        // Replace mode sends the bare string; otherwise the text is wrapped in
                        // BrandKitText and sent with the field key and context.
                        Event("cmdTextChanged", values[p], flag = true).postDelayed(0L)
                    else
                        Event("cmdBrandKitElementSelected", key = data.key, payload = BrandKitText.of(values[p]), secondaryPayload = brandKitContext).postDelayed(0L)
                    this@BrandKitFields.goBack2()
                }.showDialog()
            } else {
                if (replaceTextMode)
                    // A single field sends its cachedValue rather than reading brandKitValues.
                    Event("cmdTextChanged", data.cachedValue, flag = true).postDelayed(0L)
                else
                    Event("cmdBrandKitElementSelected", key = data.key, payload = data.cachedValue, secondaryPayload = brandKitContext).postDelayed(0L)

                goBack2()
            }
        }
    }

    override fun createViewHolder(viewType: Int, v: View) = BrandKitFieldViewHolder(v)

    override fun setItems(items: Collection<BrandKitField>?) {
        super.setItems( items)
        if (items != null)
            // Null items leave allFieldsAdded unchanged.
            allFieldsAdded = BrandKitField.values().filter { it.parent == null }.minus(items).isEmpty()

        // The menu is invalidated on the main thread so getMenuRes picks up the new flag.
        lifecycleScope.launchOnMain {
            activity?.invalidateOptionsMenu()

            if (items != null && addFlow) {
                addFlow = false
                // Clearing the flag and the argument before addNew makes the selector open only
                // once, and onCreate will not turn addFlow back on from the arguments.
                arguments?.remove("argAddFlow")
                addNew()
            }
        }
    }
}
