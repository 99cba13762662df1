/*
 * Runs a multi-step setup flow in one activity, choosing its first screen from the build flavor,
 * shouldSkipWelcome() and intent extras, then hosting step fragments on the back stack. Each back
 * stack change calls updateNavigation, which sets the header, next-button label, collapsing title
 * and up arrow by whether the first step is showing. Steps talk to the activity through Event
 * objects: they enable the next button and record that the welcome was answered or business
 * onboarding finished. Those flags decide in finish, which the skip item also calls, whether a
 * subscription offer and a business showcase event follow runSetup.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.app.fragments.tour.EventSubscriber
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getUserName
import com.dorderio.app.utilities.hasPaidAccess
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.showUpgrade as showSubscriptionOffer
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.putPref
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AccountSetupActivity : Hilt_AccountSetupActivity(), AccountSetupBase {
    /** Skips the welcome step of the flow. */
    private var skipWelcome = false

    /** Whether the user already reacted to the onboarding welcome; kept across recreation. */
    private var reactedToOnboardingWelcome = false

    /** Set once business onboarding is finished, so the business showcase is not requested on finish. */
    private var finishedBusinessOnboarding = false

    /**
     * Starts true and is cleared only by markSetupDone; isSetupPending reports its current value.
     */
    private var backNavigationEnabled: Boolean = true

    override val isSetupPending: Boolean
        get() = backNavigationEnabled

    private fun updateNavigation() {
        // The first step counts as visible only while nothing is pushed on the back stack and the
        // welcome was not skipped; after one step is pushed the count is 1, so the header hides
        // and the up arrow shows.
        val welcomeFragmentVisible = supportFragmentManager.backStackEntryCount == 0 && !skipWelcome

        if (shouldSkipWelcome()) {
            findViewById<RelativeLayout?>(R.id.entryFlowHeaderContainer)?.visibility =
                if (welcomeFragmentVisible) View.VISIBLE else View.GONE
            // The intro screen of the workspace flow labels the button as a start; every other
            // screen labels it as continue.
            findViewById<Button?>(R.id.bNext)?.setText(
                if (currentScreen?.screen == Screen.BUSINESS_ONBOARDING_INTRO) R.string.get_started else R.string.action_continue
            )
            collapsingToolbarLayout?.isTitleEnabled = welcomeFragmentVisible
        }

        if (!isPdfFlavor)
            supportActionBar?.setDisplayHomeAsUpEnabled(!welcomeFragmentVisible)
    }

    override val toolbarMode: ContainerActivity.ToolbarMode
        get() = ContainerActivity.ToolbarMode.TRANSPARENT_TOOLBAR

    override val layoutRes: Int
        get() = R.layout.activity_account_setup

    /**
     * The skip menu appears only outside the pdf flavor and when shouldSkipWelcome() is false;
     * otherwise 0 is returned.
     */
    override val menuRes: Int
        get() = if (!isPdfFlavor && !shouldSkipWelcome()) R.menu.skip else 0

    override fun onSetupComplete() {
    }

    override fun markSetupDone() {
        backNavigationEnabled = false
    }

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        findViewById<TextView?>(R.id.tvTitle)?.text = if (shouldSkipWelcome())
            getString(R.string.welcome_to_s, getString(R.string.app_name_full))
        else
            getString(R.string.welcome_s, getUserName())

        findViewById<TextView?>(R.id.tvSubtitle)?.text = getString(R.string.what_would_you_like_to_use_s_for_q, getString(R.string.app_name_full))

        if (!shouldSkipWelcome())
            findViewById<TextView?>(R.id.tvMessage)?.text = getString(R.string.customize_s_to_your_needs_by_answering_a_few_questions, getString(R.string.app_name_full))

        // The next button submits the current step's answer (the steps enable it through
        // cmdSetNextEnabled); a screen that is no step takes it as back.
        findViewById<Button>(R.id.bNext).setOnClickListener {
            (currentScreen as? EventSubscriber)?.submit() ?: onBackPressedDispatcher.onBackPressed()
        }

        if (toolbar != null) {
            // Keep the fragment container clear of the bottom buttons
            onLaidOut(findViewById<LinearLayout>(R.id.llButtons)) {
                findViewById<FragmentContainerView>(R.id.container).apply {
                    (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = it.height
                    requestLayout()
                }
            }
        }
    }

    @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupToolbarActivity")
    override fun getToolbarActivity(): ToolbarActivity? = this

    override fun getReason() = readReason()

    override fun finish() {
        // runSetup runs on every finish before any offer or event, and super.finish comes last;
        // the offer and showcase only follow when shouldSkipWelcome() is true.
        runSetup()

        if (shouldSkipWelcome()) {
            if (!reactedToOnboardingWelcome && !hasPaidAccess())
                showSubscriptionOffer(getReason())

            if (!finishedBusinessOnboarding)
                Event("cmdShowcaseBusiness").send(0L)
        }

        super.finish()
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        updateNavigation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val createWorkspaceFlow = shouldSkipWelcome() && intent.getBooleanExtra("argCreateWorkspaceFlow", false)
        // argSkipWelcome defaults to the workspace flag, so a create-workspace intent without
        // argSkipWelcome also skips the welcome; both stay false whenever shouldSkipWelcome() is
        // false.
        skipWelcome = shouldSkipWelcome() && intent.getBooleanExtra("argSkipWelcome", createWorkspaceFlow)
        // A skipped welcome counts as already answered, so finish shows no subscription offer; the
        // restored value only matters when skipWelcome is false.
        reactedToOnboardingWelcome = skipWelcome || savedInstanceState?.getBoolean("cmdReactedToOnboardingWelcome") ?: false

        if (shouldSkipWelcome()) {
            putPref(getPrefs(null), "prefsKeyWhatsNewInReleaseVersionShown", 3)
        }

        // Only a fresh start picks a screen, since after recreation the fragment manager restores
        // the shown one. Branch order matters: the pdf flavor wins first, and with both workspace
        // and skip flags set the intro screen wins over the employees step.
        if (savedInstanceState == null) {
            showScreen(
                when {
                    isPdfFlavor -> Screen.SETUP_PDF_USER_TYPE
                    createWorkspaceFlow -> Screen.BUSINESS_ONBOARDING_INTRO
                    skipWelcome -> Screen.BUSINESS_ONBOARDING_EMPLOYEES
                    shouldSkipWelcome() -> {
                        supportActionBar?.setDisplayHomeAsUpEnabled(false)
                        collapsingToolbarLayout?.isTitleEnabled = true

                        Screen.ONBOARDING_WELCOME
                    }
                    else -> {
                        supportActionBar?.setDisplayHomeAsUpEnabled(false)

                        Screen.SETUP_USER_TYPE
                    }
                }
            )
        }

        updateNavigation()

        if (shouldSkipWelcome())
            setTitle(R.string.back)
        else
            setTitle(null)
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSetNextEnabled" -> if (event.value == hashCode())
                findViewById<Button?>(R.id.bNext)?.isEnabled = event.flag == true
            "cmdReactedToOnboardingWelcome" -> reactedToOnboardingWelcome = true
            "cmdFinishedBusinessOnboarding" -> finishedBusinessOnboarding = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.skip) {
            finish()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the welcome flag is saved; skipWelcome is rebuilt from the intent in onCreate, and
        // onCreate reads this flag back under the same key.
        outState.putBoolean("cmdReactedToOnboardingWelcome", reactedToOnboardingWelcome)
    }

    @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupFragment")
    override fun getFragment(): Fragment? = null
}
