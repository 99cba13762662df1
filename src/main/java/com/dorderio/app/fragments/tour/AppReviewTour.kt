package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.core.fragment.TourPage

/**
 * A page of the app review tour; its layout is fragment_tour_app_review_<page>. TourPage leaves
 * the bottom system inset off this tour's pages.
 */
class AppReviewTour : TourPage() {

    override val screen = Screen.TOUR_APP_REVIEW

    override val screenName = "App Review"
}
