/*
 * Runs the onboarding welcome step: a single-column list of user types, from which the user picks
 * how they will use the app. onCreate chooses a default selection from cached user details,
 * falling back to launch data. onCreateView links the selection flow to list redraws and the next
 * button. submitSelection saves the chosen use and the seen pages, then either closes the activity
 * for personal use or opens the employees onboarding screen. The enterprise row forces the
 * business selection before it submits.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.IncentiveProgress
import com.dorderio.app.model.OnboardingType
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.hasPaidAccess
import com.dorderio.app.utilities.showUpgradeFlow
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.preferences
import com.dorderio.core.base.pxToDp
import com.dorderio.core.base.stringSetOrEmpty
import com.dorderio.core.base.toHexColor
import com.dorderio.core.util.lowercaseName
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.presentations.R
import com.dorderio.core.util.applyText
import com.dorderio.core.util.withArgs
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONArray
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class OnboardingWelcome : AccountSetupRecyclerScreen<UserType>() {
    override val screen = Screen.ONBOARDING_WELCOME
    override val defaultNumColumns: Int
        get() = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only when no default exists yet, so a default that is already set is kept.
        if (defaultSelection == null) {
            // Preselect the user type stored in the cache, otherwise fall back to the company customization
            val generalUse = (Cache.detailsOrNull?.get("dorderio_general_use") as Collection<*>?)?.firstOrNull() as String?
            defaultSelection = generalUse?.let { UserType.valueOf(it.toUpperCaseUS()).onboardingType?.ordinal } ?: run {
                // If launch data is present, business is chosen unless company_customization sets
                // preselect_business to false. A missing object or key counts as true. Without
                // launch data, personal is chosen.
                val launchData = Dorderio.launchData
                (if (launchData != null &&
                    launchData.optJSONObject("company_customization")?.optBoolean("preselect_business", true) != false
                ) OnboardingType.BUSINESS else OnboardingType.PERSONAL).ordinal
            }
        }
    }

    override fun onSetupComplete() { }

    override fun onEventMainThread(event: Event) = super.onEventMainThread(event)

    /**
     * Skipping behaves like continuing: whatever is currently selected is still submitted.
     */
    fun onSkip() = submitSelection(false)

    /** The continue button submits the picked use, as the step's answer. */
    override fun submit() = submitSelection(false)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        recyclerView.setPaddingRelative(16.pxToDp(), 4.pxToDp(), 16.pxToDp(), 4.pxToDp())

        // Every emission redraws the list, but the next button is updated only when the selection
        // count changes. For example, switching from one item to another keeps the size at 1, so
        // that update is skipped. Collection stops with the view lifecycle.
        selectedPositions.onEach { notifyDataSetChanged() }
            .distinctUntilChanged { old, new -> old.size == new.size }
            .onEach { setNextEnabled(it.isNotEmpty()) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Only user types that have an onboarding type are listed.
     */
    override val initialItems: List<UserType> get() = UserType.values().filter { it.onboardingType != null }

    fun getItemViewType(position: Int, item: UserType): Int? = null

    /**
     * A view type of -1 means the enterprise row. createViewHolder uses the same test, so the
     * layout and the holder must stay in step.
     */
    override fun getItemLayoutId(viewType: Int) =
        if (viewType == -1)
            R.layout.item_user_type_enterprise
        else
            R.layout.item_user_type_option

    inner class DetailViewHolder(v: View) : OptionViewHolder(v) {
        val detail: TextView = v.findViewById(R.id.tvDetail)

        override fun bind(position: Int, item: UserType) {
            super.bind(position, item)

            // initialItems already keeps only types with an onboarding type, so this normally sets
            // the detail text.
            item.onboardingType?.let { onboardingType ->
                detail.applyText(onboardingType.detailId)
            }
        }
    }

    inner class EnterpriseViewHolder(v: View) : BaseItemHolder(v, false) {
        init {
            v.findViewById<TextView>(R.id.bEnterprise).apply {
                text = formattedString(
                    R.string.enterprise_team_q_see_our_solution_etc,
                    accentColor(this@OnboardingWelcome).toHexColor()
                ).toHtml()

                // Tapping submits as enterprise, which selects business first.
                setOnClickListener { submitSelection(true) }
            }
        }

        override fun bind(position: Int, item: UserType) { }
    }

    override fun createViewHolder(viewType: Int, v: View): BaseItemHolder =
        if (viewType == -1)
            EnterpriseViewHolder(v)
        else
            DetailViewHolder(v)

    /**
     * Does nothing until the screen has loaded. The event is posted before the selection is
     * checked, so it fires even when no item matches.
     */
    fun submitSelection(enterprise: Boolean) {
        if (!isLoaded)
            return

        Event("cmdReactedToOnboardingWelcome").postDelayed(0L)

        if (enterprise)
            setSelection(OnboardingType.BUSINESS.ordinal)

        // Continues only when the first selected value equals an item's ordinal; otherwise nothing
        // is saved. Progress is shown with 0 (View.VISIBLE) and hidden with 8 (View.GONE).
        items.firstOrNull { it.ordinal == selectedPositions.value.firstOrNull() }?.let { value ->
            setMainProgressVisibility(0)

            // Setup runs only for business, while setup stays pending until markSetupDone
            // clears it.
            if (value == UserType.BUSINESS)
                runSetup()

            // business_onboarding is added to the stored set, so it appears only once. The whole
            // set is then sent as a JSON array together with the chosen use.
            val seenPages = preferences(null).stringSetOrEmpty("seen_pages").toMutableSet()
            seenPages += "business_onboarding"

            activity?.apply {
                // On failure, onError hides the progress and returns true. The trailing block runs
                // only after the details update succeeds.
                updateUserDetails(
                    "dorderio_general_use" to value.lowercaseName(),
                    joParams = JSONObject().put("seen_pages", JSONArray().apply { seenPages.forEach { put(it) } }),
                    onError = {
                        setMainProgressVisibility(8)
                        true
                    }
                ) {
                    Analytics.track(
                        "dorderio_general_use",
                        mapOf("value" to value.lowercaseName(), "reason" to getReason())
                    )

                    // Marks the start of setup only after the chosen use has been saved.
                    IncentiveProgress.mark(Incentive.SETUP_START)

                    // Personal users who did not pick enterprise see the upgrade flow if they lack
                    // paid access, and then the activity closes. Business users and enterprise
                    // picks go on to the employees screen, with the enterprise flag passed as an
                    // argument.
                    this@OnboardingWelcome.activity?.let { activity ->
                        if (!enterprise && value == UserType.PERSONAL) {
                            if (!hasPaidAccess)
                                activity.showUpgradeFlow("${this@OnboardingWelcome.getReason()} onboarding")

                            activity.finish()
                        } else {
                            val fragment = Screen.BUSINESS_ONBOARDING_EMPLOYEES.create()
                            fragment.withArgs("argEnterprise" to enterprise)
                            showFragment(fragment, false)
                        }
                    }
                }
            }
        }
    }

}
