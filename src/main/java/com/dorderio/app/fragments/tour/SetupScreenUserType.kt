/*
 * Runs the setup step that asks what the app will be used for. The next action stays enabled only
 * while a choice is checked, and the answer stored in the cache is checked in advance. On submit
 * the choice is saved, logged to analytics and followed by the next setup screen. The constant is
 * found by the checked button's position, so the button order in the layout must match the
 * constant order of UserType.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.log
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.toErrorMessage
import com.dorderio.core.util.toKey
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.fragment_setup_user_type.*
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.model.IncentiveProgress
import com.dorderio.app.fragments.tour.AccountSetupScreen as SetupScreen

class SetupScreenUserType : SetupScreen() {

    override fun getLayoutRes(): Int = R.layout.fragment_setup_user_type

    override val screen: Screen = Screen.SETUP_USER_TYPE

    override fun onCreateView(savedInstanceState: Bundle?) {
        rgUserType.addOnButtonCheckedListener { group, _, _ ->
            setNextEnabled(group.checkedButtonIds.isNotEmpty())
        }
        // Sets the starting state, because the listener only reacts to later changes.
        setNextEnabled(rgUserType.checkedButtonIds.isNotEmpty())

        Cache.getAll()?.get("dorderio_general_use")?.firstOrNull()?.toEnumName()?.let {
            try {
                // Pre-select the button that matches the stored answer, by position of the user type
                rgUserType.check(
                    when (UserType.valueOf(it).ordinal) {
                        0 -> R.id.rbPersonal
                        1 -> R.id.rbBusiness
                        2 -> R.id.rbEmployer
                        3 -> R.id.rbClients
                        4 -> R.id.rbNonprofit
                        else -> throw NoWhenBranchMatchedException()
                    }
                )
            } catch (e: Throwable) {
                log(2, e.toErrorMessage())
            }
        }
    }

    override fun submit() {
        if (isSetupComplete)
            rgUserType?.run {
                setProgressVisibility(View.VISIBLE)
                // The index of the checked child picks the constant, so the third child yields
                // UserType.values()[2].
                val userType = UserType.values()[indexOfChild(findViewById<View>(checkedButtonId))]
                activity?.updateUserDetails(
                    "dorderio_general_use" to userType.toKey(),
                    onError = {
                        setProgressVisibility(View.GONE)
                        true
                    }
                ) {
                    Analytics.logEvent("dorderio_general_use", mapOf("value" to userType.toKey()))
                    IncentiveProgress.mark(Incentive.SETUP_START)
                    // PERSONAL goes to the projects step and every other type goes to the business
                    // step.
                    show(if (userType == UserType.PERSONAL) Screen.SETUP_PROJECTS else Screen.SETUP_BUSINESS, true)
                }
            }
    }
}
