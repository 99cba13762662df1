package com.dorderio.app.fragments.tour

import com.dorderio.core.fragment.RecyclerScreenFragment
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
import com.dorderio.app.utilities.showOffers
import com.dorderio.app.utilities.showSignUp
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
class OnboardingWelcome : RecyclerScreenFragment<UserType>(), OnboardingSetup {
    override val screen = Screen.ONBOARDING_WELCOME
    override val reason by lazy { super<OnboardingSetup>.reason }
    override var setupPending = true
        private set

    override val layoutFormatCount: Int
        get() = 1

    override val isReady: Boolean
        get() = super<RecyclerScreenFragment>.isReady && super<OnboardingSetup>.isReady

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (defaultSelection == null) {
            // Preselect the user type stored in the cache, otherwise fall back to the company customization
            val generalUse = (Cache.companyOrNull?.get("dorderio_general_use") as Collection<*>?)?.firstOrNull() as String?
            defaultSelection = generalUse?.let { UserType.valueOf(it.toUpperCaseUS()).onboardingType?.ordinal } ?: run {
                // Personal is used only when there is no launch data or preselect_business is
                // explicitly false; a missing flag defaults to business.
                val launchData = Dorderio.launchData
                (if (launchData != null &&
                    launchData.optJSONObject("company_customization")?.optBoolean("preselect_business", true) != false
                ) OnboardingType.BUSINESS else OnboardingType.PERSONAL).ordinal
            }
        }
    }

    override fun onSetupComplete() { }

    override fun onSetupHandled() {
        setupPending = false
    }

    override fun onEventMainThread(event: Event) = super<OnboardingSetup>.onEventMainThread(event)

    override fun onSkip() = submitSelection(false)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        recyclerView.setPaddingRelative(16.pxToDp(), 4.pxToDp(), 16.pxToDp(), 4.pxToDp())

        // The list is refreshed on every selection change, but the size-based distinctUntilChanged
        // only re-evaluates the Continue button when the selection count changes, e.g. going
        // between empty and one.
        selectedPositions.onEach { refreshList() }
            .distinctUntilChanged { old, new -> old.size == new.size }
            .onEach { setContinueEnabled(it.isNotEmpty()) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Only user types that map to an onboarding type are offered as pages.
     */
    override fun getPages(): List<UserType> = UserType.values().filter { it.onboardingType != null }

    override fun getItemViewType(position: Int, item: UserType): Int? = null

    /**
     * View type -1 is the enterprise row, which has its own layout and holder.
     */
    override fun getLayoutForViewType(viewType: Int) =
        if (viewType == -1)
            R.layout.item_user_type_enterprise
        else
            R.layout.item_user_type_option

    inner class DetailViewHolder(v: View) : OptionViewHolder(v) {
        val detail: TextView = v.findViewById(R.id.tvDetail)

        override fun bind(position: Int, item: UserType) {
            super.bind(position, item)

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

                setOnClickListener { submitSelection(true) }
            }
        }

        /**
         * The enterprise row has static content set once in init, so binding does nothing.
         */
        override fun bind(position: Int, item: UserType) { }
    }

    override fun createItemHolder(viewType: Int, v: View): BaseItemHolder =
        if (viewType == -1)
            EnterpriseViewHolder(v)
        else
            DetailViewHolder(v)

    fun submitSelection(enterprise: Boolean) {
        // Submitting before both the layout and setup are ready is ignored, so a quick tap does
        // nothing.
        if (!isReady)
            return

        Event("cmdReactedToOnboardingWelcome").postDelayed(0L)

        // The enterprise button forces the business selection before the lookup below, so it
        // always takes the business path whatever was picked.
        if (enterprise)
            setSelection(OnboardingType.BUSINESS.ordinal)

        // Items are matched by ordinal against the first selected position; with no selection
        // nothing happens, and the progress indicator is never shown.
        items.firstOrNull { it.ordinal == selectedPositions.value.firstOrNull() }?.let { value ->
            setMainProgressVisibility(0)

            // Setup runs only for business, while setupPending stays true until onSetupHandled
            // clears it.
            if (value == UserType.BUSINESS)
                runSetup()

            // Copied into a mutable set so the stored preference set is not modified when the
            // business onboarding page is added.
            val seenPages = preferences(null).stringSetOrEmpty("seen_pages").toMutableSet()
            seenPages += "business_onboarding"

            activity?.apply {
                showOffers(
                    "dorderio_general_use" to value.lowercaseName(),
                    dataParam = JSONObject().put("seen_pages", JSONArray().apply { seenPages.forEach { put(it) } }),
                    onOfferConsumed = {
                        setMainProgressVisibility(8)
                        true
                    }
                ) {
                    Analytics.track(
                        "dorderio_general_use",
                        mapOf("value" to value.lowercaseName(), "reason" to reason)
                    )

                    IncentiveProgress.mark(Incentive.SETUP_START)

                    this@OnboardingWelcome.activity?.let { activity ->
                        if (!enterprise && value == UserType.PERSONAL) {
                            if (!hasPaidAccess)
                                activity.showSignUp(offerIfPaused = "${this@OnboardingWelcome.reason} onboarding")

                            activity.finish()
                        } else {
                            val fragment = Screen.BUSINESS_ONBOARDING_EMPLOYEES.create()
                            // Lets the employees screen know whether it was reached through the
                            // enterprise button.
                            fragment.withArgs("argEnterprise" to enterprise)
                            pushFragment(fragment, false)
                        }
                    }
                }
            }
        }
    }

}
