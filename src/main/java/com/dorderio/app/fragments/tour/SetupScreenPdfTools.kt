/*
 * Lets the user check any number of PDF tool buttons, restores earlier choices from the cached
 * user details, and saves the checked ones. Each button is identified by its view tag, which is
 * both the value matched on restore and the value sent on submit. Check changes drive
 * SetupStateHelper's pending flag, and submit does nothing unless that flag is set.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.widget.MaterialButtonToggleGroupWithoutCorners
import com.dorderio.core.util.log
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.whenLaidOut
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException

class SetupScreenPdfTools : AccountSetupScreen() {
    override fun getLayoutRes() = R.layout.fragment_setup_pdf_tools
    override val screen = Screen.SETUP_PDF_TOOLS

    /**
     * Views that are found stay here until clearViewCache empties the map; a miss is not stored,
     * so it is looked up again next time.
     */
    val viewCache = mutableMapOf<Int, View?>()

    override fun clearViewCache() = viewCache.clear()

    /** Finds a view in this fragment's layout, remembering it for later lookups. */
    fun findCachedViewById(id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    override fun onCreateView(savedInstanceState: Bundle?) {
        (findCachedViewById(ViewIds.llUserTools) as MaterialButtonToggleGroupWithoutCorners).run {
            addOnButtonCheckedListener { _, _, _ ->
                SetupStateHelper.setPending(this@SetupScreenPdfTools, checkedButtonIds.isNotEmpty())
            }

            // The flag is also set once here, because the listener only runs on later check
            // changes.
            SetupStateHelper.setPending(this@SetupScreenPdfTools, checkedButtonIds.isNotEmpty())

            (Cache.details?.get("pdf_specific_use") as Collection<String>?)?.let { tools ->
                whenLaidOut(this@SetupScreenPdfTools) {
                    // Runs after layout and matches each saved value to a button by tag. A value
                    // with no matching button makes findViewWithTag return null, so reading the id
                    // throws; that is logged and the next value is tried.
                    for (tool in tools) {
                        try {
                            check(findViewWithTag<View>(tool).id)
                        } catch (t: Throwable) {
                            if (t is CancellationException) throw t
                            else log(2, stackTraceString(t))
                        }
                    }
                }
            }
        }
    }

    override fun submit() {
        if (SetupStateHelper.isPending(this)) {
            val llUserTools = findCachedViewById(ViewIds.llUserTools) as MaterialButtonToggleGroupWithoutCorners? ?: return
            setMainProgressVisibility(View.VISIBLE)

            val tools = llUserTools.checkedButtonIds.map { llUserTools.findViewById<View>(it).tag.toString() }

            // One pair per checked tool, all under the same key, so two checked tags give two
            // pdf_specific_use pairs.
            val detailsToAdd = tools.map { "pdf_specific_use" to it }.toTypedArray()
            (activity ?: return).updateUserDetails(
                *detailsToAdd,
                onError = {
                    setMainProgressVisibility(View.GONE)
                    true
                }
            ) {
                // Analytics and finishing the activity happen only after a successful update; on
                // error the progress is hidden again.
                for (tool in tools)
                    Analytics.report("pdf_specific_use", "value", tool)

                activity?.finish()
            }
        }
    }
}
