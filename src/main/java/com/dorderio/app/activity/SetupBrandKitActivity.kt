/*
 * Runs a four-step brand kit setup wizard in which each step's screen is pushed onto the fragment
 * back stack. The first screen is never added to the back stack, so the current step index is the
 * back stack size, plus one when the welcome step is skipped. goToNextStep advances, finishes or
 * rewinds the wizard. onBackStackChanged and updateNavigation keep the Next and Skip buttons
 * matched to the current step.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.isDarkBackground
import com.dorderio.core.base.set
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.log
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.activity_setup_brand_kit.*
import java.util.concurrent.CancellationException

class SetupBrandKitActivity : ToolbarActivity() {

    companion object {
        /** Screen shown at each step of the setup flow */
        @JvmField
        val stepScreens = mapOf(
            0 to Screen.BRAND_KIT_WELCOME,
            1 to Screen.BRAND_KIT_CATEGORY,
            2 to Screen.BRAND_KIT_DETAILS,
            3 to Screen.BRAND_KIT_LIBRARY
        )

        /**
         * Called by both buttons and by SetupBrandKitLastScreenCallback.
         */
        @JvmStatic
        fun goToNextStep(activity: SetupBrandKitActivity) {
            // Gives the next step index, which is the current index plus one; e.g. with
            // skipWelcome and one back stack entry the current step is 2 (details), so step is 3
            // and the library screen opens.
            val step = activity.supportFragmentManager.backStackEntryCount + if (activity.skipWelcome) 2 else 1

            stepScreens[step]?.let { screen ->
                activity.updateNavigation(screen)
                activity.showScreen(screen.create(), R.id.container, Transition.RIGHT, addToBackStack = true)
            } ?: if (step > stepScreens.size) {
                // Step 5 or more means the wizard has already run past its end, so the back stack
                // is rewound to the entry named after the last screen plus "_0"; no inclusive flag
                // is passed, so that entry stays on top.
                try {
                    activity.supportFragmentManager.popBackStackImmediate("${stepScreens.values.last().name}_0", 0)
                } catch (e: Throwable) {
                    // Cancellation is rethrown, while any other failure is only logged and the
                    // wizard stays open.
                    if (e is CancellationException)
                        throw e

                    log(6, e)
                }
            } else {
                // Step 4, one past the library screen, completes setup: the flag is stored and the
                // caller receives RESULT_OK.
                getUserPreferences().set("prefsKeyIsBrandKitSetup", true)
                activity.setResult(RESULT_OK)
                activity.finish()
            }
        }
    }

    /**
     * Read in onCreate and saved in onSaveInstanceState; when true, every step index is shifted by
     * one.
     */
    var skipWelcome = false

    override val layoutRes get() = R.layout.activity_setup_brand_kit

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // Past the last step the lookup gives null, and updateNavigation then shows the
        // finish-editing label.
        updateNavigation(SetupBrandKitActivity.stepScreens[supportFragmentManager.backStackEntryCount + if (skipWelcome) 1 else 0])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // True if either the saved state or the launching intent says so.
        skipWelcome = (savedInstanceState?.getBoolean("skip_welcome") == true) || intent.getBooleanExtra("skip_welcome", false)

        // Runs only on first creation; after recreation the screens return with the restored
        // fragment state instead.
        if (savedInstanceState == null)
            showScreen(stepScreens.getValue(if (skipWelcome) 1 else 0), R.id.container)

        updateNavigation(stepScreens[supportFragmentManager.backStackEntryCount + if (skipWelcome) 1 else 0])

        if (isDarkBackground) vgBackground.setBackgroundResource(R.color.darkThemeBackground)
        // On the welcome step, Skip leads to the same next screen as Next.
        bNext.setOnClickListener { goToNextStep(this) }
        bSkip.setOnClickListener { goToNextStep(this) }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFontSelected" -> {
                if (event.flag == true) {
                    try {
                        // A confirmed font choice returns to the texts screen entry and leaves it
                        // on top; failures are handled as in goToNextStep.
                        supportFragmentManager.popBackStackImmediate("BRAND_KIT_TEXTS_0", 0)
                    } catch (e: Throwable) {
                        if (e is CancellationException)
                            throw e

                        log(6, e)
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("skip_welcome", skipWelcome)
    }

    fun updateNavigation(screen: Screen?) {
        val lp = bNext.layoutParams as RelativeLayout.LayoutParams
        // Both placement rules are cleared first so that the rule added below is the only one in
        // force.
        lp.removeRule(RelativeLayout.ABOVE)
        lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        if (screen == Screen.BRAND_KIT_WELCOME) {
            bSkip.visibility = View.VISIBLE
            lp.addRule(RelativeLayout.ABOVE, R.id.bSkip)
        } else {
            bSkip.visibility = View.GONE
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }

        // A null screen, from a step index beyond the map, gives the finish-editing label; any
        // screen outside the four steps throws.
        bNext.setText(
            when (screen) {
                Screen.BRAND_KIT_WELCOME -> R.string.set_up_brand_kit
                Screen.BRAND_KIT_CATEGORY, Screen.BRAND_KIT_DETAILS -> R.string.next
                Screen.BRAND_KIT_LIBRARY -> R.string.finish
                null -> R.string.finish_editing
                else -> throw IllegalArgumentException()
            }
        )
    }
}
