package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

/**
 * First step of the business onboarding: lists what a business workspace offers. The host's
 * next button ("Get started") moves on.
 */
class BusinessOnboardingIntro : ScreenFragment() {

    override val screen = Screen.BUSINESS_ONBOARDING_INTRO

    override fun getLayoutRes() = R.layout.fragment_business_onboarding_intro

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        view?.findViewById<RecyclerView>(R.id.rvFeatures)?.adapter = BusinessOnboardingAdvantagesAdapter()
    }
}
