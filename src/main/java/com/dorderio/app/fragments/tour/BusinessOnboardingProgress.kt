/*
 * Shows a company's workspace set-up as it progresses and then shows its ready state. onCreateView
 * reads the company and industry option from the arguments and restores the saved flags. It then
 * either shows the ready state at once or resumes from the saved percentage. onEventMainThread
 * passes this company's automation progress and success events to updatePreviewProgress and
 * showSuccessState. lastProgress, canPreview and done are written in onSaveInstanceState and read
 * back when the screen is recreated. The pinger is subscribed only between onResume and onPause.
 */
package com.dorderio.app.fragments.tour

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.getCompanyById
import com.dorderio.app.widget.CustomizationHeaderFrameLayout
import com.dorderio.core.base.clearBackStack
import com.dorderio.core.base.getString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import org.jetbrains.anko.intentFor

class BusinessOnboardingProgress : ScreenFragment() {
    private var onboardingWorkspace: String? = null
    /**
     * -1 stands for a missing argument; the event filters then accept only messages whose company
     * id is also -1.
     */
    private var companyId = -1L
    var company: Company? = null
    /**
     * Highest percentage shown so far. Starting at -1 lets the first update, even 0, be accepted;
     * after that the shown value never goes down.
     */
    private var lastProgress = -1
    /**
     * Set from each progress event; the preview button is enabled only once this is true.
     */
    private var canPreview = false
    /**
     * Set by showSuccessState and saved, so a recreated screen goes straight to the ready state.
     */
    private var done = false

    companion object {
        private const val INITIAL_PROGRESS = 0
    }

    private val repository = Dorderio.repository

    /**
     * Leaves the progress screen for this screen of the main activity (the home screen is the one
     * asked for): within the main activity its screens stacked above are popped, from another
     * activity the main one comes to the front with the set-up screens above it closed.
     */
    private fun Screen.go() {
        val activity = this@BusinessOnboardingProgress.activity ?: return

        if (activity is MainActivity)
            activity.supportFragmentManager.clearBackStack(null)
        else {
            activity.startActivity(activity.intentFor<MainActivity>().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            activity.finish()
        }
    }

    /** Closes the progress screen, showing the workspace while it is still being filled. */
    private fun close() = goBack2()

    override val screen get() = Screen.BUSINESS_ONBOARDING_PROGRESS
    override fun getLayoutRes() = R.layout.fragment_business_onboarding_progress

    override fun onCreateView(savedInstanceState: Bundle?) {
        onboardingWorkspace = arguments?.getString("argOnboardingWorkspaceForCustomization")
        companyId = arguments?.getLong("argCompanyId", -1L) ?: -1L

        company = getCompanyById(companyId, false)

        view?.findViewById<View>(R.id.bClose)?.setOnClickListener {
            Screen.HOME.go()
        }

        view?.findViewById<RecyclerView>(R.id.rvFeatures)?.adapter = BusinessOnboardingAdvantagesAdapter()

        // The cached industry option whose id matches the workspace argument labels the header; it
        // is null when nothing is cached or nothing matches.
        val onboardingIndustryOption = Cache.getIndustryOptions()?.firstOrNull {
            it.id == onboardingWorkspace
        }

        company?.let { company ->
            view?.findViewById<CustomizationHeaderFrameLayout>(R.id.flHeader)?.setWorkspace(
                company,
                onboardingIndustryOption?.let {
                    // A resource name, when present, is used before the plain name.
                    it.nameRes?.getString() ?: it.name
                }
            )
        }

        // updatePreviewProgress below rewrites this label unless the ready state is shown first.
        view?.findViewById<Button>(R.id.bPreview)?.text =
            com.dorderio.core.base.getString(R.string.preview_workspace_d_ready, lastProgress)

        // Saved values win; without a saved state the field defaults stay.
        canPreview = savedInstanceState?.getBoolean("CAN_PREVIEW") ?: canPreview
        done = savedInstanceState?.getBoolean("DONE") ?: done
        if (done) {
            showSuccessState()
        } else {
            // This also re-runs the preview check, so a restored canPreview enables the button
            // again.
            updatePreviewProgress(savedInstanceState?.getInt("LAST_PROGRESS") ?: INITIAL_PROGRESS)

            // Only on recreation: the company is fetched again, since success may have come while
            // no events were received. A company no longer in customization goes straight to the
            // ready state.
            if (savedInstanceState != null) {
                lifecycleScope.launchOnMain {
                    company = repository.fetchCompany(companyId).first

                    company?.let {
                        if (!it.customizationInProgress)
                            showSuccessState()
                    }
                }
            }
        }
    }

    /**
     * Keeps the larger value: with lastProgress 40, an event of 30 leaves the label at 40, while
     * 55 updates it. The click listener is attached only once, the first time canPreview holds,
     * because an existing listener skips the wiring.
     */
    fun updatePreviewProgress(progress: Int) {
        val bPreview = view?.findViewById<Button>(R.id.bPreview) ?: return

        if (progress > lastProgress) {
            lastProgress = progress
            bPreview.text = com.dorderio.core.base.getString(R.string.preview_workspace_d_ready, lastProgress)
        }

        if (canPreview && !bPreview.hasOnClickListeners()) {
            bPreview.isEnabled = true
            bPreview.setOnClickListener {
                close()
            }
        }
    }

    /**
     * Hides the progress views and shows the ready container with a start button. done is set
     * first so it is saved even if the views are gone.
     */
    fun showSuccessState() {
        done = true

        view?.findViewById<TextView>(R.id.tvWorkspaceStatus)?.setText(R.string.your_workspace_is_ready)
        view?.findViewById<View>(R.id.tvTitle)?.visibility = View.GONE
        view?.findViewById<View>(R.id.rvFeatures)?.visibility = View.GONE
        view?.findViewById<View>(R.id.vDivider)?.visibility = View.GONE
        view?.findViewById<Button>(R.id.bPreview)?.visibility = View.GONE

        // The start button clears the company's notification, goes home, then logs the success
        // event.
        view?.findViewById<View>(R.id.bStart)?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                (activity?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                    ?.cancelCompanyNotification(companyId)
                Screen.HOME.go()
                Analytics.singularEvent(Analytics.Singular.SUCCESS_WORKSPACE)
            }
        }

        // The animation runs in portrait and on tablets; the image's drawable must be an
        // AnimatedVectorDrawable or the cast throws.
        if (!isLandscape || isTablet) {
            view?.findViewById<ImageView>(R.id.ivProgressSuccess)?.apply {
                visibility = View.VISIBLE
                (drawable as AnimatedVectorDrawable).start()
            }
        }

        (view?.findViewById<View>(R.id.sv)?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.ABOVE, R.id.flReadyContainer)
        // The scroll view has just been laid out above this container, so the two do not overlap.
        view?.findViewById<View>(R.id.flReadyContainer)?.visibility = View.VISIBLE
    }

    /**
     * Events for another company or carrying an error are dropped.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAutomationProgress" -> {
                val message = event.payload as? AutomationMessage ?: return

                if (message.companyId != companyId || message.getError() != null)
                    return

                // Only an explicit false flag allows preview; true or null turns it off again,
                // though a listener already attached stays.
                canPreview = event.flag == false
                updatePreviewProgress(event.value)
            }
            "cmdAutomationSuccess" -> {
                val message = event.payload as? AutomationMessage ?: return

                if (message.companyId != companyId || message.getError() != null)
                    return

                showSuccessState()
            }
        }
    }

    /**
     * Unsubscribing before super mirrors subscribing after super in onResume, tying the pinger to
     * the visible lifetime.
     */
    override fun onPause() {
        PendingDesignWsPinger.unsubscribe()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        PendingDesignWsPinger.subscribe(requireContext())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys must match those read in onCreateView.
        outState.putInt("LAST_PROGRESS", lastProgress)
        outState.putBoolean("CAN_PREVIEW", canPreview)
        outState.putBoolean("DONE", done)
    }
}
