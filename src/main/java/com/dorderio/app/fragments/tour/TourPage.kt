package com.dorderio.app.fragments.tour

/**
 * A step of the brand kit setup that saves what the user entered before the flow moves on:
 * commit sends it and runs [andDo] once it is saved (a failed save leaves the user on the step).
 */
interface TourPage {
    fun commit(andDo: () -> Unit)
}
