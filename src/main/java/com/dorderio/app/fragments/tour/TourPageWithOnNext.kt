package com.dorderio.app.fragments.tour

/**
 * A tour page that decides itself when the set-up moves on: the set-up activity hands it [onNext]
 * (the next step) instead of going on at once, and the page calls it when it is done.
 */
interface TourPageWithOnNext {
    var onNext: (() -> Unit)?
}
