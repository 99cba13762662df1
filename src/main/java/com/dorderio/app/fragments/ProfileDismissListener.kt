package com.dorderio.app.fragments

import android.app.DatePickerDialog
import android.app.TimePickerDialog

/** A date and time picker that hands the picked values to the listeners registered with it. */
interface ProfileDismissListener {
    fun registerListener(dateListener: DatePickerDialog.OnDateSetListener?, timeListener: TimePickerDialog.OnTimeSetListener?)
}
