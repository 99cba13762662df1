/*
 * Runs the account-setup step where the user picks a company size, from a button group whose
 * options map by position onto BusinessEmployees. On creation the cached general-use value picks
 * the user type, and the view fills its header on a background task from the cached industries,
 * labels the ranged options, and preselects any cached size. When no user type or no known
 * industry is found, the error is logged, a contact dialog is shown, and the flow pops back or
 * restarts at an earlier screen. Submitting saves the size and the current night-mode theme, then
 * refreshes account and profile and closes the activity.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.loadBusinessCategoriesIfNeeded
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.refreshUserProfile
import com.dorderio.app.utilities.refreshAccount
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getFragmentAccentOrCustomColor
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getString
import com.dorderio.core.util.applyMarkdown
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isFragmentActive
import com.dorderio.core.util.launchAsync
import com.dorderio.core.util.log
import com.dorderio.core.util.logException
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException
import kotlinx.android.synthetic.main.fragment_setup_employees.*

class SetupScreenEmployees : AccountSetupScreen() {

    override fun getLayoutRes(): Int = R.layout.fragment_setup_employees

    override val screen = Screen.SETUP_EMPLOYEES

    // Stays null when the cached general-use value is missing or matches no UserType; onCreateView
    // then skips its setup and onActivityCreated handles the error.
    private var userType: UserType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first stored value is used; an unknown name leaves the user type null.
        userType = Cache.details?.get("dorderio_general_use")?.firstOrNull()?.let { type ->
            UserType.values().find { it.name == type.toUpperCaseUS() }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        if (userType == null)
            return

        // Without cached industries the header keeps its layout text; 0 is View.VISIBLE and shows
        // the progress until the task below ends.
        Cache.details?.get("company_industry")?.let { industries ->
            setMainProgressVisibility(0)

            // Load the industries the user specified and adjust the header text to match such
            launchAsync(lifecycleScope, ioDispatcher) {
                // Categories must be loaded before the lookup below, so this runs first and is
                // skipped only when no activity is attached.
                activity?.let { loadBusinessCategoriesIfNeeded(it) }

                val sb = StringBuilder()
                industries.forEach { key ->
                    val category =
                        (Cache.flatBusinessCategories + BusinessCategory.extra).find { it.key == key } ?: return@forEach
                    category.title?.let { title ->
                        val accent = formatColorHex(getFragmentAccentOrCustomColor())
                        // Encoding stops titles holding characters such as < or & from breaking
                        // the font markup.
                        val htmlTitle = TextUtils.htmlEncode(title)
                        val industry = "<font color='$accent'>$htmlTitle</font>"
                        // The first industry goes in as is and each later one goes through
                        // syntax_enumeration, so with A then B the second append formats B with
                        // that string.
                        if (sb.isEmpty())
                            sb.append(industry)
                        else
                            sb.append(getFormattedString(R.string.syntax_enumeration, industry))
                    }
                }

                // An empty builder means none of the cached keys gave a title, so the header
                // cannot be built.
                if (sb.isEmpty()) {
                  uiThread {
                    // The message carries the stored details preference, so the logged report
                    // shows what was cached.
                    val e = IllegalStateException(userPreferences.getString("prefsKeyDetails"))

                    logException(e)

                    activity?.showContactErrorDialog(t = e)

                    // Popping needs an active fragment with a back stack entry; otherwise the flow
                    // restarts at the business step.
                    if (!isFragmentActive(this@SetupScreenEmployees) || parentFragmentManager.backStackEntryCount <= 0)
                        // Restart the process
                        show(Screen.SETUP_BUSINESS, false)
                    else
                        // Bounce back to the previous step
                        popFromBackStack()
                  }
                } else {
                    // The task runs on ioDispatcher, so view changes are moved to the UI thread.
                    uiThread {
                        tvDescription?.text = userType?.let { type ->
                            ("${getFormattedString(R.string.i_want_to_create_content_for_s, type.toHtml(requireActivity()))}\n" +
                                    getFormattedString(
                                        when (type) {
                                            // Nonprofits get the expertise wording; every other
                                            // user type gets the business wording.
                                            UserType.NONPROFIT -> R.string.our_main_area_of_expertise_is_s_and_our_organization_has
                                            else -> R.string.our_main_business_is_s_and_the_company_has
                                        },
                                        sb
                                    )).applyMarkdown()
                        }

                        // 8 is View.GONE, hiding the progress shown before the task started.
                        setMainProgressVisibility(8)
                    }
                }
            }
        }

        // Localize the options' titles
        BusinessEmployees.values().forEach { size ->
            if (size.minAmount != size.maxAmount) {
                // Sizes whose min equals max are skipped and keep their layout titles; a size from
                // 2 to 9 would look up rb2to9, and one with no upper bound looks up rb2plus.
                val rbSize = view?.run {
                    if (size.maxAmount < Int.MAX_VALUE)
                        findViewById<View>(getResourceId("rb${size.minAmount}to${size.maxAmount}", "id"))
                    else
                        findViewById<View>(getResourceId("rb${size.minAmount}plus", "id"))
                } as TextView
                rbSize.text =
                    if (size.maxAmount < Int.MAX_VALUE)
                        getQuantityString(R.plurals.p_d2_to_d1_employees, size.maxAmount, size.minAmount)
                    else
                        getQuantityString(R.plurals.p_plus_employees, size.minAmount)

            }
        }

        // Submit is enabled only while at least one button is checked.
        rgEmployees.addOnButtonCheckedListener { _, _, _ ->
            EventSubscriber.SetupStateHelper.setSubmitEnabled(this, rgEmployees.checkedButtonIds.isNotEmpty())
        }
        // Sets the starting state before any toggle, and the listener is already in place when the
        // cached size is checked below.
        EventSubscriber.SetupStateHelper.setSubmitEnabled(this, rgEmployees.checkedButtonIds.isNotEmpty())

        // The cached size name is uppercased and prefixed with N; a name with no matching constant
        // makes valueOf throw, which is logged and leaves nothing checked.
        try {
            (Cache.details?.get("company_size")?.firstOrNull()?.let { BusinessEmployees.valueOf("N${it.toUpperCaseUS()}") })?.let { size ->
                if (size.minAmount == size.maxAmount)
                    rgEmployees.check(getResourceId("rb${size.minAmount}", "id"))
                else if (size.maxAmount < Int.MAX_VALUE)
                    rgEmployees.check(getResourceId("rb${size.minAmount}to${size.maxAmount}", "id"))
                else
                    rgEmployees.check(getResourceId("rb${size.minAmount}plus", "id"))
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so it still propagates instead of being logged as an error.
            if (e is CancellationException)
                throw e

            log(2, stackTraceString(e))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Here the missing user type is reported, since onCreateView returned early without doing
        // so.
        if (userType == null) {
            val e = IllegalStateException(userPreferences.getString("prefsKeyDetails"))

            logException(e)

            activity?.showContactErrorDialog(t = e)

            // With no back stack entry or an inactive fragment the flow restarts at the user type
            // step.
            if (!isFragmentActive(this) || parentFragmentManager.backStackEntryCount <= 0)
                // Restart the process
                show(Screen.SETUP_USER_TYPE, false)
            else
                // Bounce back to the previous step
                popFromBackStack()
        }
    }

    override fun submit() {
        // The guard keeps the checked id below valid, since submit is enabled only while a button
        // is checked.
        if (!EventSubscriber.SetupStateHelper.isSubmitEnabled(this))
            return

        // The synthetic view reference is null once the view is gone, so submit then does nothing.
        val rgEmployees = this.rgEmployees ?: return

        setMainProgressVisibility(0)

        // Relies on the group's children being in the same order as BusinessEmployees, since the
        // checked button's child index is used as the enum index.
        val employees = BusinessEmployees.values()[rgEmployees.indexOfChild(rgEmployees.findViewById(rgEmployees.checkedButtonId))]

            // On error only the progress is hidden, so the user can submit again.
            activity?.let {
                it.updateUserDetails(
                    "default_ui" to themeName(AppCompatDelegate.getDefaultNightMode()),
                    "company_size" to employees.value,
                    onError = { _ ->
                        setMainProgressVisibility(8)
                        true
                    }
                ) {
                    Analytics.logEvent("company_size", mapOf("value" to employees.value))
                    refreshAccount(activity, null)
                    activity.refreshUserProfile(null)
                    activity?.finish()

                    // Only sizes starting at 50 or more employees lead to the lead dialog.
                    if (employees.minAmount > 49)
                        showDialog(DialogScreen.SETUP_LEAD, false)
                }
            }

    }

}
