/*
 * Screen for listing, adding, editing and deleting scheduled post times. The full list lives in
 * times and is read from a "TIMES" string array in saved state or arguments. The recycler shows
 * only the future entries of that list, which are the same Calendar objects. The add button and
 * row clicks open a date-time picker on selectedTime. The picker's onDateSet and onTimeSet write
 * into selectedTime, check it with isTimeAllowed, then update both lists and post an Event
 * carrying the position in times.
 */
package com.dorderio.app.widget

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.fragments.create.CreateClickListener
import com.dorderio.app.model.Event
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.utilities.isDebugPackage
import com.dorderio.app.utilities.test.scheduler
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.getQuantity
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.showFragmentToast
import com.dorderio.presentations.R
import org.threeten.bp.LocalDate
import com.dorderio.core.util.withArgs
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ScheduledTimes : RecyclerScreenFragment<Calendar>(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    override fun getLayoutRes(): Int = R.layout.fragment_scheduled_times
    override fun shouldRefresh() = false
    override val screen = Screen.SCHEDULED_TIMES
    override val emptyViewEnabled: Boolean get() = false

    /**
     * Holds every scheduled time, past ones included; this list is what gets saved, and the Event
     * numbers are positions in it.
     */
    val times = ArrayList<Calendar>()
    /**
     * Used only as the quantity for the row label plural.
     */
    private var sendDay = 1
    private var date: LocalDate? = null
    /**
     * The Calendar the picker edits. For an edit it is the object stored in items and times, so
     * writing its fields changes the stored entry directly.
     */
    private var selectedTime: Calendar? = null
    /**
     * Adapter position being edited, or -1 when a new time is being added.
     */
    private var editedIndex = -1

    override val initialItems: List<Calendar> get() {
        val now = Calendar.getInstance()
        // Each time is copied before clearSeconds, so the stored Calendar is left as it is; the
        // filter keeps the original objects.
        return times.filter { Calendar.getInstance().apply { time = it.time; ScheduledPost.clearSeconds(this) }.after(now) }
    }

    override fun setItems(collection: Collection<Calendar>?) {
        super.setItems(collection)

        lifecycleScope.launchOnMain {
            updateAddButton()
        }
    }

    fun updateAddButton() {
        // The cap of 20 counts only visible items, so past entries in times do not block adding.
        view?.findViewById<RelativeLayout>(ViewIds.bAdd)?.isVisible = items.size < 20
    }

    // Keeps a time 2 hours away from its neighbours, at least 20 minutes ahead and within 2 months;
    // a time that breaks this is restored to its original value and false is returned
    fun isTimeAllowed(calendar: Calendar, showToast: Boolean): Boolean {
        // The time is normalized before originalTime is taken, so a rejected time is restored to
        // its normalized value, not to what the caller passed.
        ScheduledPost.normalize(calendar)
        val originalTime = calendar.timeInMillis
        val minTime = Calendar.getInstance()
        val maxTime = Calendar.getInstance()

        // This is the last entry earlier than calendar, which is the nearest earlier neighbour
        // while times is in order. An edited entry does not count as its own neighbour, since it
        // is neither before nor after itself.
        val previous = times.lastOrNull { it.before(calendar) }
        val hasPrevious: Boolean
        if (previous != null) {
            minTime.timeInMillis = previous.timeInMillis
            minTime.add(Calendar.HOUR_OF_DAY, 2)
            ScheduledPost.normalize(minTime)
            hasPrevious = true
        } else {
            // Without an earlier neighbour the floor is now plus 20 minutes, or simply now in a
            // debug package.
            if (!isDebugPackage)
                minTime.add(Calendar.MINUTE, 20)
            ScheduledPost.clearSeconds(minTime)
            hasPrevious = false
        }

        // With times at 09:00 and 13:00, a pick of 11:30 gets min 11:00 and max 11:00, so it is
        // refused. Two neighbours must therefore be more than 4 hours apart for anything to fit
        // between them.
        val next = times.firstOrNull { it.after(calendar) }
        val hasNext: Boolean
        if (next != null) {
            maxTime.timeInMillis = next.timeInMillis
            maxTime.add(Calendar.HOUR_OF_DAY, -2)
            ScheduledPost.clearSeconds(maxTime)
            hasNext = true
        } else {
            maxTime.add(Calendar.MONTH, 2)
            ScheduledPost.normalize(maxTime)
            hasNext = false
        }

        val tooEarly: Boolean
        // Only hour and minute are copied from minTime, not the date. The max check below sees
        // this raised value, so a time pushed past the next neighbour's limit also gets the second
        // toast.
        if (calendar.before(minTime)) {
            calendar[Calendar.HOUR_OF_DAY] = minTime[Calendar.HOUR_OF_DAY]
            calendar[Calendar.MINUTE] = minTime[Calendar.MINUTE]
            ScheduledPost.clearSeconds(calendar)
            if (showToast)
                showFragmentToast(
                    getQuantityString(
                        R.plurals.p_please_select_a_time_at_least_d_minutes_from_now,
                        if (hasPrevious) TimeUnit.HOURS.toMinutes(2L).toInt() else 20
                    )
                )
            tooEarly = true
        } else {
            tooEarly = false
        }

        // Being equal to maxTime fails here, while being equal to minTime passes above. So exactly
        // 2 hours after the previous time is allowed, but exactly 2 hours before the next one is
        // not.
        if (!calendar.before(maxTime)) {
            calendar[Calendar.HOUR_OF_DAY] = maxTime[Calendar.HOUR_OF_DAY]
            calendar[Calendar.MINUTE] = maxTime[Calendar.MINUTE]
            if (showToast && hasNext)
                showFragmentToast(
                    getQuantityString(
                        R.plurals.p_please_select_a_time_at_least_d_minutes_from_now,
                        TimeUnit.HOURS.toMinutes(2L).toInt()
                    )
                )
            else if (showToast)
                // With no later neighbour the upper limit was now plus two months.
                showFragmentToast(com.dorderio.core.base.getString(R.string.cannot_schedule_more_than_d_months_in_the_future, 2))
        } else if (!tooEarly) {
            return true
        }

        // Reached whenever the time was too early or too late, undoing the clamping above.
        calendar.timeInMillis = originalTime
        return false
    }

    /**
     * The list comes only from times, never from a fetch.
     */
    override fun fetchItems(refresh: Boolean) {
        // Do nothing
    }

    override fun getItemLayoutId(position: Int) = R.layout.item_scheduled_time
    override fun createViewHolder(position: Int, v: View) = ViewHolder(v)

    /**
     * Past rows ignore clicks, since only a future time opens the picker.
     */
    override fun onItemClick(i: Int, v: View) {
        selectedTime = items[i]

        if (selectedTime!!.after(Calendar.getInstance())) {
            editedIndex = i
            showTimePicker()
        }
    }

    /** The add button: opens the date and time picker on a new time, which onTimeSet then inserts. */
    private fun addTime() {
        editedIndex = -1
        // Starts at the current minute; outside a debug package this is refused by the 20 minute
        // floor unless the user moves it.
        selectedTime = Calendar.getInstance().apply { ScheduledPost.clearSeconds(this) }
        showTimePicker()
    }

    /** The date and time picker on [selectedTime], from now to two months ahead; onTimeSet takes the pick. */
    private fun showTimePicker() {
        toolbarActivity?.run {
            val dialog = DialogScreen.DATE_TIME_PICKER.create()
            // The dialog's lower bound is now, not now plus 20 minutes, so the finer limits are
            // left to isTimeAllowed.
            dialog.withArgs(
                "argDateTime" to selectedTime!!.timeInMillis,
                "argMinDateTime" to System.currentTimeMillis(),
                "argMaxDateTime" to Calendar.getInstance().apply {
                    add(Calendar.MONTH, 2)
                }.timeInMillis
            )
            showDialogFragment(dialog, false)
        }
    }

    /**
     * On rejection isTimeAllowed has already restored the Calendar, so nothing else needs undoing.
     */
    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
        selectedTime?.let { time ->
            time[Calendar.HOUR_OF_DAY] = hourOfDay
            time[Calendar.MINUTE] = minute
            if (isTimeAllowed(time, true)) {
                if (editedIndex > -1) {
                    updateItem(editedIndex)
                    val index = times.indexOf(time)
                    // times is re-sorted and items rebuilt in order, because an edit can move a
                    // time past its neighbours.
                    times.sortBy { it.timeInMillis }
                    setItems(items.sortedBy { it.timeInMillis })
                    // Posted with the index in times before the sort, which can differ from the
                    // adapter index, since items skip past times.
                    Event("cmdScheduledTimeEdited", number = index, item = time).postDelayed(0L)
                } else {
                    // Inserts before the first later item, e.g. items 09:00 and 15:00 with 12:00
                    // added gives index 1. When no item is later, it appends.
                    val index = items.indexOfFirst { (it as Calendar).after(time) }.let { if (it > -1) it else items.size }
                    // This calls super directly because this class's own add override throws.
                    super.add(index, time)
                    if (isAttached()) {
                        updateAddButton()
                        recyclerView.requestLayout()
                    }
                    times.run {
                        // The position in times is found the same way as the adapter position, and
                        // it is that position the Event reports.
                        val to = indexOfFirst { it.after(time) }.let { if (it > -1) it else size }
                        add(to, time)
                        Event("cmdScheduledTimeAdded", number = to, item = time).postDelayed(0L)
                    }
                }
            }
        }
    }

    /**
     * Sets the date while keeping the hour and minute, and checks it without a toast. A refused
     * date is silently restored, and a new time is only inserted later by onTimeSet.
     */
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        selectedTime?.let { time ->
            time.set(year, month, dayOfMonth)
            if (isTimeAllowed(time, false)) {
                if (editedIndex > -1) {
                    updateItem(editedIndex)
                }
            }
        }
    }

    override fun remove(position: Int): Calendar? {
        return super.remove(position)?.also {
            if (isAttached()) {
                // Removing a row can bring the count back under 20, so the add button is
                // refreshed.
                updateAddButton()
                recyclerView.requestLayout()
            }
        }
    }

    override fun add(position: Int, item: Calendar) {
        // Any insertion through this override fails; onTimeSet inserts through super.add instead.
        throw NullPointerException()
    }

    inner class ViewHolder(itemView: View) : BaseItemHolder(itemView) {
        val label = itemView.findViewById<TextView>(R.id.tvLabel)
        val timeText = itemView.findViewById<TextView>(R.id.tvTime)
        val deleteButton = itemView.findViewById<View>(R.id.bDelete)

        init {
            scheduler.cell.delete.set(deleteButton)
            setOnPositionClickListener(deleteButton) { position ->
                val index = times.indexOf(items[position])
                times.removeAt(index)
                val removed = remove(position)

                if (removed != null)
                    Event("cmdScheduledTimeRemoved", number = index, item = removed).postDelayed(0L)
            }
        }

        override fun bind(position: Int, item: Calendar) {
            label.text = getQuantityString(R.plurals.p_your_posts_will_be_sent_on, sendDay)
            timeText.text = ScheduledPost.formatScheduledTimeFully(item.time, true)
            // Past times keep their row but hide the delete button; invisible rather than gone, so
            // the layout does not shift.
            deleteButton.isInvisible = !item.after(Calendar.getInstance())
        }
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        scheduler.timeList.set(recyclerView)
        scheduler.button.addDayAndHour.set(requireView().findViewById<RelativeLayout>(ViewIds.bAdd))

        requireView().findViewById<RelativeLayout>(ViewIds.bAdd).setOnClickListener { addTime() }
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sendDay = getQuantity()
        date = arguments?.getSerializable("DATE") as? LocalDate

        // Saved state takes precedence over arguments, so edits survive recreation. Each string is
        // parsed with the same DATE_FORMAT that onSaveInstanceState writes with.
        val argTimes = (savedInstanceState ?: arguments)?.getStringArray("TIMES")
        argTimes?.forEach {
            times += Calendar.getInstance().apply {
                time = DateSerialization.DATE_FORMAT.parse(it)!!
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // All times are saved, past ones included.
        val times = times.map { DateSerialization.DATE_FORMAT.format(it.time) }
        outState.putStringArray("TIMES", times.toTypedArray())
    }
}
