package com.dorderio.app.fragments.tour

import androidx.fragment.app.Fragment
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.userPreferences
import java.util.WeakHashMap

/**
 * A setup step that takes the bus events its fragment receives (AccountSetupScreen and
 * AccountSetupRecyclerScreen forward onEventMainThread here) and submits its answer.
 */
interface EventSubscriber {

    /** Sends the step's answer and moves on. */
    fun submit()

    /** EventBus delivers the step's events here; they go on to [onEvent]. */
    fun onEventMainThread(event: Event) = onEvent(event)

    /** The step's bus events; a step that reacts to one overrides this. */
    fun onEvent(event: Event) {}

    /** Enables or disables submitting the step's answer (and the setup activity's next button). */
    fun setNextEnabled(enabled: Boolean) = SetupStateHelper.setSubmitEnabled(this, enabled)

    /** The step has an answer that can be submitted. */
    val isSetupComplete: Boolean
        get() = SetupStateHelper.isSubmitEnabled(this)

    /**
     * Per-step state of the set-up flow: whether a step's answer may be submitted (this also
     * enables the setup activity's next button), and the incentives the set-up has made available.
     */
    object SetupStateHelper {
        private const val KEY_AVAILABLE_INCENTIVES = "prefsKeyAvailableIncentives"

        private val submitEnabled = WeakHashMap<Any, Boolean>()

        /** A step that never said otherwise may submit. */
        fun isSubmitEnabled(step: Any): Boolean = submitEnabled[step] ?: true

        fun setSubmitEnabled(step: Any, enabled: Boolean) {
            submitEnabled[step] = enabled
            // The setup activity enables its next button for events carrying its own hash code.
            (step as? Fragment)?.activity?.let { activity ->
                Event("cmdSetNextEnabled", value = activity.hashCode(), flag = enabled).postDelayed(0L)
            }
        }

        /** A choice is pending submission: the same state as [isSubmitEnabled]. */
        fun isPending(step: Any): Boolean = isSubmitEnabled(step)

        fun setPending(step: Any, pending: Boolean) = setSubmitEnabled(step, pending)

        fun markIncentiveAsAvailable(incentive: Incentive) {
            val names = userPreferences.getStringSet(KEY_AVAILABLE_INCENTIVES, null)?.toMutableSet() ?: mutableSetOf()
            if (names.add(incentive.name))
                userPreferences.edit().putStringSet(KEY_AVAILABLE_INCENTIVES, names).apply()
        }

        /** The incentives marked available that still pay credits. */
        fun availableIncentives(): List<Incentive> =
            userPreferences.getStringSet(KEY_AVAILABLE_INCENTIVES, null).orEmpty()
                .mapNotNull { name -> Incentive.values().firstOrNull { it.name == name } }
                .filter { it.rewardCredits > 0 }
    }
}

/** The steps in this package name the helper without its outer interface. */
typealias SetupStateHelper = EventSubscriber.SetupStateHelper
