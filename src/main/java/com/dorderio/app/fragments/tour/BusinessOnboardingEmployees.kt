/*
 * Lets the user pick a company-size bracket from all BusinessEmployees values, shown in one
 * column. The selected positions feed the selection state flow, and the next button is enabled
 * once that flow holds a value. submit stores the choice as company_size through
 * updateUserDetails, logs it, and then routes the user. Enterprise users and brackets whose
 * minAmount is above 100 go to the lead dialog; all others go to the intro screen. The enterprise
 * flag is read from the arguments in onCreate and also picks the default selection.
 */
package com.dorderio.app.fragments.tour

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.dpToPx
import com.dorderio.presentations.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class BusinessOnboardingEmployees : AccountSetupRecyclerScreen<BusinessEmployees>() {

    override val screen = Screen.BUSINESS_ONBOARDING_EMPLOYEES

    /**
     * Starts true and only disableSkip sets it to false; isSkipAllowed exposes it.
     */
    private var canSkip = true

    val isSkipAllowed get() = canSkip

    override val defaultNumColumns: Int
        get() = 1

    val baseLayoutId: Int
        get() = super.getLayoutRes()

    val showsSkipButton = false
    fun onContinue() {}

    var isEnterprise = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments or a missing key count as not enterprise.
        isEnterprise = arguments?.getBoolean("argEnterprise") ?: false

        if (defaultSelection == null)
            // Only fills an unset default: enterprise users start on N101_500's position, others
            // on the first item.
            defaultSelection = if (isEnterprise) initialItems.indexOf(BusinessEmployees.N101_500) else 0

        if (savedInstanceState == null)
            // Runs only on first creation, not when the screen is restored from saved state.
            runSetup()
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        with(recycler) {
            val pad = dpToPx(12).toInt()
            setPadding(pad, pad, pad, pad)
        }

        // Each emission redraws the whole list and maps the first selected position into
        // selection; an empty set leaves the previous selection in place.
        selectedPositions.onEach {
            notifyDataSetChanged()

            if (it.isNotEmpty()) {
                selection.value = items[it.first()]
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        selection.onEach { isReady ->
            setNextEnabled(isReady != null)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }
    /**
     * Initialized at construction, before onCreateView collects it; starting at null keeps next
     * disabled until a choice is made.
     */
    private val selection = MutableStateFlow<BusinessEmployees?>(null)

    val itemViewType: Int
        get() = if (!isLandscape && !isTablet) 2 else 3

    override fun getItemLayout(viewType: Int): Int =
        if (viewType == -2) R.layout.item_business_employees_header else R.layout.item_business_employees_option

    override fun getLayoutRes(): Int = R.layout.fragment_business_onboarding_employees

    // View type -2 is the header row
    override fun createViewHolder(viewType: Int, v: View): BaseItemHolder {
        return if (viewType == -2)
            StaticViewHolder(v)
        else
            OptionViewHolder(v)
    }

    override val initialItems: List<BusinessEmployees>
        get() = BusinessEmployees.values().toList()

    fun isValid(): Boolean = isSetupComplete

    override fun submit() {
        if (!isValid()) return

        // Without a selected bracket, submit does nothing.
        val value = selection.value ?: return

        // The progress indicator is hidden again both in onError and after success.
        setMainProgressVisibility(View.VISIBLE)

        activity?.updateUserDetails(
            *arrayOf(
                "company_size" to value.value
            ),
            onError = {
                setMainProgressVisibility(View.GONE)
                true
            }
        ) {
            Analytics.logEventWithData(
                "company_size",
                mapOf("value" to value.value, "reason" to getReason())
            )

            setMainProgressVisibility(View.GONE)

            // For example, a bracket with minAmount 100 goes to the intro screen unless
            // isEnterprise is set, while minAmount 101 goes to the lead dialog.
            if (isEnterprise || value.minAmount > 100)
                showDialog(DialogScreen.SETUP_LEAD, false)
            else
                show(Screen.BUSINESS_ONBOARDING_INTRO, false)
        }
    }

    override fun show(screen: Screen, forward: Boolean) {
        super.show(screen, forward)
    }

    override fun showDialog(dialog: DialogScreen, canReturn: Boolean) {
        super.showDialog(dialog, canReturn)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 9201 with RESULT_OK closes the host activity; other results are left
        // to the superclass.
        if (requestCode == 9201 && resultCode == Activity.RESULT_OK)
            activity?.finish()
    }

    fun disableSkip() {
        canSkip = false
    }
}
