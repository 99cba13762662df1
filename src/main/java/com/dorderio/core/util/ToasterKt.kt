/*
 * Shows toasts from a context, fragment or view, and keeps the ones shown by iToast in
 * Toaster.currentToasts so eatAllToasts can cancel them together. Toasts are built with
 * SafeToast.makeText, and failures are logged rather than thrown; only CancellationException is
 * rethrown. iToast runs on the UI thread, picks the duration from the message length and drops
 * each toast from the shared list 5 s later, while showViewToast places a short toast next to the
 * view without tracking it. Every access to the list is synchronized on Toaster.
 */
package com.dorderio.core.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.runDelayed
import java.util.concurrent.CancellationException
import org.jetbrains.anko.runOnUiThread
import com.dorderio.core.util.SafeToast

/**
 * Cancels and forgets every tracked toast on the UI thread, then runs andDo once the lock is
 * released.
 */
fun Context.eatAllToasts(andDo: (() -> Unit)?) {
    runOnUiThread {
        synchronized(Toaster) {
            for (toast in Toaster.currentToasts) {
                try {
                    toast.cancel()
                } catch (t: Throwable) {
                    // Cancellation is rethrown so it is not swallowed; any other error is logged
                    // and the loop moves on to the next toast.
                    if (t is CancellationException)
                        throw t

                    logException(6, t)
                }
            }

            Toaster.currentToasts.clear()
        }

        andDo?.invoke()
    }
}

/**
 * Shows nothing when the fragment has no activity.
 */
fun Fragment.showFragmentToast(s: String?) = activity?.iToast(s)

fun Context?.showToastRes(@StringRes r: Int?) {
    if (this != null && r != null)
        iToast(r.getTextResource())
}

fun Context?.iToast(message: String?) {
    if (this != null && message != null) {
        try {
            runOnUiThread {
                // A finishing or destroyed activity gets no toast, but a context with no activity
                // still shows one.
                getActivity()?.let {
                    if (it.isDestroyed || it.isFinishing)
                        return@runOnUiThread
                }

                try {
                    // The short duration is used only below 30 characters and 8 words, so "File
                    // saved" is short and any message of 30 or more characters is long;
                    // dropLastWhile stops trailing spaces from adding empty words.
                    val toast = SafeToast.makeText(applicationContext,
                            if (message.length < 30 &&
                                message.split(' ').dropLastWhile { it.isEmpty() }.size < 8
                            )
                                Toast.LENGTH_SHORT
                            else
                                Toast.LENGTH_LONG,
                            message
                    )

                    toast.show()

                    synchronized(Toaster) {
                        Toaster.currentToasts.add(toast)
                    }

                    // Each entry is dropped after 5 s, so eatAllToasts only cancels toasts shown
                    // within that time.
                    runDelayed(5000) {
                        synchronized(Toaster) {
                            Toaster.currentToasts.remove(toast)
                        }
                    }
                } catch (t: Throwable) {
                    if (t is CancellationException)
                        throw t

                    logException(6, t)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t

            logException(6, t)
        }
    }
}

fun Fragment.showFragmentToastRes(@StringRes r: Int?) = showFragmentToast(r?.getTextResource())

fun View.showViewToastRes(@StringRes messageRes: Int) =
    showViewToast(messageRes.getTextResource())

@SuppressLint("RtlHardcoded", "ShowToast")
fun View.showViewToast(message: CharSequence): Boolean {
    // Blank messages show nothing and return false.
    if (message.trim().isEmpty()) return false

    @Suppress("StaticFieldLeak")
    val toast = try {
        SafeToast.makeText(context.applicationContext, Toast.LENGTH_SHORT, message)
    } catch (t: Throwable) {
        if (t is CancellationException)
            throw t

        logException(6, t)
        null
    } ?: return false

    val r = Rect()
    val window = context.getActivity()?.window
    // r is the visible window frame, and the view's position is made relative to it.
    window?.decorView?.getWindowVisibleDisplayFrame(r)

    val location = IntArray(2)
    getLocationInWindow(location)
    val viewX = location[0] - r.left
    val viewY = location[1] - r.top

    val displayMetrics = resources.displayMetrics
    val w = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.UNSPECIFIED)
    val h = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.UNSPECIFIED)

    // Without a toast view the toast keeps its default position.
    toast.view?.apply {
        measure(w, h)

        var hw = measuredWidth
        var hh = measuredHeight
        // The toast size is capped to the visible frame.
        hw = Math.min(hw, r.width())
        hh = Math.min(hh, r.height())
        // Centres the toast on the view: a 100 px wide view with a 60 px toast gives viewX + 20.
        var x = viewX + (width - hw) / 2
        var y = viewY
        // A toast placed above a view in the upper half would go below the middle of the screen,
        // so it goes under the view; otherwise it moves up by twice its height. For example, hh
        // 40, viewY 100 and height 50 on a 2000 px screen give 60 < 1000, so y becomes 150 and
        // then 170.
        if (y - hh < displayMetrics.heightPixels / 2) {
            y += height
        } else {
            y -= 2 * hh
        }
        y += hh / 2

        // CENTER_HORIZONTAL is used only when the toast fills the frame and x is not positive;
        // otherwise x is an offset from the left.
        val centeredHorizontal = x <= 0 && hw >= r.width()
        val horizontalFlag = if (centeredHorizontal) Gravity.CENTER_HORIZONTAL else Gravity.LEFT
        val verticalFlag = Gravity.TOP
        toast.setGravity(horizontalFlag or verticalFlag, x, y)
    }

    toast.show()

    return true
}

fun View.setLongClickToastRes(@StringRes messageRes: Int) =
    setOnLongClickListener(TooltipLongClickListener(messageRes, this))

/**
 * A null message removes any long-click listener.
 */
fun View.setLongClickToast(message: CharSequence?) {
    if (message != null)
        setOnLongClickListener(ToastLongClickListener(this, message))
    else
        setOnLongClickListener(null)
}
