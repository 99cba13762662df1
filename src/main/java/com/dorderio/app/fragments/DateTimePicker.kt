/*
 * Shows a date picker dialog and, after a date is chosen, may show a time picker, passing each
 * choice to listeners. The starting date and the lower and upper bounds come from the arguments
 * read in onCreate, and createDialog builds the DatePickerDialog from them. Listeners come from
 * registerListener or, where none was registered, from the context passed to attachListener. When
 * a date is set, onDateSet forwards it, opens the time picker only if a time listener exists, and
 * then dismisses this dialog; onDetach drops both listeners.
 */
package com.dorderio.app.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.DatePicker
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dorderio.app.utilities.test.popup
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.safeShow
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Calendar

class DateTimePicker : DialogScreenFragment(), ProfileDismissListener, DatePickerDialog.OnDateSetListener {
    private var dateListener: DatePickerDialog.OnDateSetListener? = null
    private var timeListener: TimePickerDialog.OnTimeSetListener? = null
    /**
     * The listeners are not stored right away: the assignment waits until the lifecycle has
     * reached at least CREATED, so listeners passed earlier are applied once that state is
     * reached.
     */
    override fun registerListener(dateListener: DatePickerDialog.OnDateSetListener?,
                                  timeListener: TimePickerDialog.OnTimeSetListener?) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                this@DateTimePicker.dateListener = dateListener
                this@DateTimePicker.timeListener = timeListener
                // the listeners only need to be set once
                cancel()
            }
        }
    }

    override val screenName: String
        get() = "Date Time Picker"

    /**
     * Each listener falls back to the context only if registerListener has not already supplied
     * one and the context implements that listener interface.
     */
    override fun attachListener(context: Context?) {
        super.attachListener(context)

        if (dateListener == null && context is DatePickerDialog.OnDateSetListener)
            dateListener = context

        if (timeListener == null && context is TimePickerDialog.OnTimeSetListener)
            timeListener = context
    }

    private var dateTime: Long? = null
    private var minDateTime: Long? = null
    private var maxDateTime: Long? = null

    /**
     * The picker starts at dateTime, or at the current moment when dateTime is null.
     * Calendar.MONTH is zero-based, which matches what DatePickerDialog expects. The min and max
     * bounds are set only when the matching argument was present.
     */
    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        dateTime?.let { calendar.timeInMillis = it }
        val year = calendar.get(Calendar.YEAR)
        val monthOfYear = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(requireActivity(), this, year, monthOfYear, dayOfMonth)
        minDateTime?.let {
            dialog.datePicker.minDate = it
        }
        maxDateTime?.let {
            dialog.datePicker.maxDate = it
        }
        return dialog
    }

    /**
     * DatePickerDialog is an AlertDialog, so once it is shown its positive and negative buttons
     * are passed to popup.button.ok and popup.button.cancel. Any other dialog type is ignored.
     */
    override fun onSheetShown(d: Dialog) {
        (d as? AlertDialog)?.let {
            popup.button.ok.set(it.getButton(Dialog.BUTTON_POSITIVE))
            popup.button.cancel.set(it.getButton(Dialog.BUTTON_NEGATIVE))
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.run {
            if (containsKey("argDateTime"))
                dateTime = getLong("argDateTime")

            if (containsKey("argMinDateTime"))
                minDateTime = getLong("argMinDateTime")

            if (containsKey("argMaxDateTime"))
                maxDateTime = getLong("argMaxDateTime")
        }
    }

    override val layoutRes: Int
        get() = 0

    override fun initContent(savedInstanceState: Bundle?) {
    }

    /**
     * Only the year, month and day are replaced, so the hour and minute of dateTime stay. With
     * dateTime at 14:30, picking any day opens the time picker at 14:30; with no dateTime it opens
     * at the current time. No time picker appears when timeListener is null or there is no
     * activity, and this dialog is dismissed in every case.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        dateTime?.let { calendar.timeInMillis = it }
        calendar.set(year, monthOfYear, dayOfMonth)
        dateListener?.onDateSet(view, year, monthOfYear, dayOfMonth)
        activity?.run {
            timeListener?.also {
                val timePickerDialog = TimePickerDialog(this, it, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this))
                timePickerDialog.safeShow()
                // The buttons are read only after safeShow(), so the time dialog has been shown by
                // the time getButton is called.
                popup.button.ok.set(timePickerDialog.getButton(Dialog.BUTTON_POSITIVE))
                popup.button.cancel.set(timePickerDialog.getButton(Dialog.BUTTON_NEGATIVE))
            }
        }
        dismiss()
    }

    /**
     * Clearing both listeners stops this fragment from holding on to the host after detaching; a
     * later attach can pick them up again through attachListener.
     */
    override fun onDetach() {
        dateListener = null
        timeListener = null
        super.onDetach()

    }

    /**
     * Only dateTime is written, under the same key that onCreate reads from the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        dateTime?.let { outState.putLong("argDateTime", it) }
    }
}
