package com.dorderio.app.widget

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dorderio.app.model.Company
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Shows in [timerView] the time left of the company's customization trial
 * (Company.customizationTrialExpiryMs), ticking each second while the owner is started.
 */
interface CustomizationTrialTimer {
    var company: Company?

    /** A UTC calendar the remaining time is set on for formatting. */
    val calendar: Calendar

    /** Formats the part of the remaining time below one day. */
    val dateFormat: DateFormat

    val timerView: TextView?

    /** Whole days first, then hours, minutes and seconds, e.g. "2d 05:04:09". */
    fun updateTimerText(msUntilExpiry: Long) {
        val view = timerView ?: return
        val days = TimeUnit.MILLISECONDS.toDays(msUntilExpiry)
        calendar.timeInMillis = msUntilExpiry - TimeUnit.DAYS.toMillis(days)
        val time = dateFormat.format(calendar.time)
        view.text = if (days > 0) "${days}d $time" else time
        view.visibility = View.VISIBLE
    }

    /** Shows the time left at once, then counts down until the trial ends or the owner is destroyed. */
    suspend fun awaitTimer(lifecycleOwner: LifecycleOwner) {
        val msUntilExpiry = Ref.LongRef()
        msUntilExpiry.element = maxOf(0L, company?.customizationTrialExpiryMs?.minus(System.currentTimeMillis()) ?: 0L)
        updateTimerText(msUntilExpiry.element)
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            runTimer(msUntilExpiry)
        }
    }

    companion object {
        fun createCalendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

        fun createDateFormat(): DateFormat = SimpleDateFormat("HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
