/*
 * Preference row that shows a trial countdown in its tvTimer view, and supplies the company,
 * calendar, date format and view that CustomizationTrialTimer works with. On each bind it loads
 * the active company if none is set. It rebinds to a new tvTimer when the recycled item view
 * changes. It then either hides the timer when there is no subscription date, or starts awaitTimer
 * in the view's lifecycle scope. timerJob is kept across binds, so no second countdown is launched
 * while one is still active.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceViewHolder
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.core.preference.Preference
import com.dorderio.core.util.mainDispatcher
import com.dorderio.presentations.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CustomizationTrialPreference : Preference, CustomizationTrialTimer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override var company: Company? = null
    override val calendar = CustomizationTrialTimer.createCalendar()
    override val dateFormat = CustomizationTrialTimer.createDateFormat()
    override var timerView: TextView? = null

    private var timerJob: Job? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        if (company == null)
            company = getActiveCompany()

        // A recycled row can hand this preference a different item view; the old job was updating
        // the previous view, so it is cancelled before the reference is swapped.
        if (holder.itemView.findViewById<TextView>(R.id.tvTimer) != timerView) {
            timerJob?.cancel()
            timerView = holder.itemView.findViewById(R.id.tvTimer)
        }

        if (!hasCompanySubscriptionDate()) {
            timerJob?.cancel()
            timerView?.visibility = View.GONE
            // Clearing the reference makes the next bind look up tvTimer again, because null never
            // equals the found view.
            timerView = null
        } else if (timerJob?.isActive != true) {
            // A local copy lets the coroutine capture this exact view instead of the mutable
            // property.
            val timerView = this.timerView

            if (timerView != null) {
                // If the view has no lifecycle owner, this yields null and timerJob stays null, so
                // a later bind tries again.
                timerJob = timerView.findViewTreeLifecycleOwner()?.lifecycleScope?.launch(mainDispatcher) {
                    timerView.findViewTreeLifecycleOwner()?.let { lifecycleOwner ->
                        awaitTimer(lifecycleOwner)
                    }
                }
            }
        }
    }
}
