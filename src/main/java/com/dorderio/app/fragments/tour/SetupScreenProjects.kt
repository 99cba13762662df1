/*
 * Fragment screen in the account setup flow where the user picks one or more project categories,
 * fills them in again from cached details and saves them. onCreate runs before onActivityCreated,
 * so userType is already read from the cached general use when onActivityCreated checks it and
 * leaves the screen if it is missing. onScreenCreated ties the Next button to the checked state
 * and restores earlier choices. submit turns the checked buttons back into UserProjectsType
 * values, saves them with the theme, then refreshes profile and account and finishes the activity.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserProjectsType
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.refreshUserAccount
import com.dorderio.app.utilities.refreshUserProfile
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.getString
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromHtmlCompat
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.util.trimmedText
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.fragment_setup_projects.*
import java.util.concurrent.CancellationException

class SetupScreenProjects : AccountSetupScreen() {
    override val screen = Screen.SETUP_PROJECTS

    private var userType: UserType? = null

    override fun getLayoutRes() = R.layout.fragment_setup_projects

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (userType == null) {
            // The exception message is the value stored under prefsKeyDetails, so the logged
            // report shows what the stored details held.
            val e = IllegalStateException(Prefs.getString(getUserPreferences(), "prefsKeyDetails"))
            Logger2.logException(e)
            activity?.run {
                showContactErrorDialog(t = e)
            }
            
            // Pops the back stack only when it has an entry; otherwise this screen is replaced by
            // the user type screen.
            if (Logger2.isShowing(this) && parentFragmentManager.backStackEntryCount > 0)
                goBack2()
            else
                show(Screen.SETUP_USER_TYPE, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first stored general-use value is used; an unknown name leaves the user type
        // null.
        Cache.details?.get("dorderio_general_use")?.firstOrNull()?.let {
            // Matching ignores case because the stored name is uppercased first, so a stored
            // "personal" matches PERSONAL.
            userType = UserType.values().find { type -> type.name == it.toUpperCaseUS() }
        }
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        // Left unset when userType is null; otherwise the type's HTML is formatted into the string
        // and the result is parsed as HTML.
        tvDescription.text = userType?.let { getString(R.string.i_want_to_create_content_for_s_to_help_me_with, it.toHtml(requireActivity())).fromHtmlCompat() }

        llUserProjects.addOnButtonCheckedListener { group, _, _ ->
            setNextEnabled(group.checkedButtonIds.isNotEmpty())
        }

        // The listener fires only on later changes, so the starting state of Next is set here as
        // well.
        setNextEnabled(llUserProjects.checkedButtonIds.isNotEmpty())
        etOther.setOnImeAction { submit() }

        // Choices are checked only after the group is laid out; each stored value that is not an
        // exact enum name makes valueOf throw and is handled in onFailure.
        Cache.details?.get("dorderio_specific_use")?.let { userProjectsTypes ->
            onLaidOut(llUserProjects) { group ->
                userProjectsTypes.forEach {
                    runCatching {
                        val type = UserProjectsType.valueOf(it.toUpperCaseUS())

                        group.check(when (type) {
                            UserProjectsType.SCHOOL_AND_UNIVERSITY -> R.id.cbSchoolAndUniversity
                            UserProjectsType.JOB_HUNTING -> R.id.cbJobHunting
                            UserProjectsType.PARTY_PLANNING -> R.id.cbPartyPlanning
                            UserProjectsType.FAMILY -> R.id.cbFamily
                            UserProjectsType.PERSONAL_PLANNING_AND_GOAL_SETTING -> R.id.cbPersonalPlanningAndGoalSetting
                            UserProjectsType.ARTISTIC_AND_CREATIVE_PROJECTS -> R.id.cbArtisticAndCreative
                            UserProjectsType.RELIGIOUS_PROJECTS -> R.id.cbReligiousProjects
                            UserProjectsType.ASPIRING_ENTREPRENEUR -> R.id.cbAspiringEntrepeneur
                            UserProjectsType.OTHER_PROJECTS -> R.id.cbOther
                        })
                    }.onFailure { e ->
                        if (e is CancellationException)
                            // Cancellation is rethrown so that runCatching does not swallow it.
                            throw e

                        Logger2.log(2, Logger2.stackTraceOf(e))

                        // A custom "other" entry is stored as the type name followed by the user's text
                        if (it.startsWith(UserProjectsType.OTHER_PROJECTS.nameLowercase)) {
                            // The prefix is removed and the rest trimmed, so an entry of the
                            // prefix followed by " painting" puts "painting" in the field.
                            etOther?.setText(it.removePrefix(UserProjectsType.OTHER_PROJECTS.nameLowercase).trim())
                            cbOther?.isChecked = true
                        }
                    }
                }
            }
        }
    }

    override fun submit() {
        if (isSetupComplete) {
            // The synthetic view is null once the view is gone, and submit then does nothing.
            val llUserProjects = llUserProjects ?: return

            setMainProgressVisibility(View.VISIBLE)

            // Each checked id maps to the constant at its child index, so the group's children
            // must be in the same order as UserProjectsType.values(). OTHER_PROJECTS gets a space
            // and the trimmed text appended only when that text is not empty, which is the form
            // onScreenCreated reads back.
            val userProjectsTypes = llUserProjects.checkedButtonIds.map { id ->
                UserProjectsType.values()[llUserProjects.indexOfChild(llUserProjects.findViewById<View>(id))]
            }.map { "${it.nameLowercase}${it.takeIf { it == UserProjectsType.OTHER_PROJECTS && etOther.trimmedText.isNotEmpty() }?.let { " ${etOther.trimmedText}" } ?: ""}" }

            // On error the progress is hidden and true is returned; on success one analytics event
            // is sent for each selection.
            activity?.run {
                // Each selection goes as its own dorderio_specific_use pair, and the current night
                // mode is saved as default_ui along with them.
                updateUserDetails(
                    *userProjectsTypes.map { "dorderio_specific_use" to it }
                        .plus("default_ui" to themeName(AppCompatDelegate.getDefaultNightMode()))
                        .toTypedArray(),
                    onError = { _ ->
                        setMainProgressVisibility(View.GONE)
                        true
                    }
                ) {
                    userProjectsTypes.forEach { type ->
                        Analytics.track("dorderio_specific_use", mapOf("value" to type))
                    }

                    getActivity().refreshUserProfile(null)
                    getActivity()?.refreshUserAccount { }
                    getActivity()?.finish()
                }
            }
        }
    }
}
