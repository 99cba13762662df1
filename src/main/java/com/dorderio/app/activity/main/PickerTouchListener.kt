package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.dorderio.app.DialogScreen

/**
 * Touch listener of a sign-up form's language ([picker] 0) and country ([picker] 1) fields: the
 * field takes no typing, a tap opens the matching picker instead. The choice comes back as
 * "cmdLanguageSelected" / "cmdCountrySelected" (see [Registration.onEventMainThread]).
 */
class PickerTouchListener(private val registration: Registration, private val picker: Int) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val screen = if (picker == 0) DialogScreen.LANGUAGE_PICKER else DialogScreen.COUNTRY_PICKER
            registration.activity.showDialog(screen.create(), false)
        }
        // Every touch is taken, so the field never gets focus or the keyboard.
        return true
    }
}
