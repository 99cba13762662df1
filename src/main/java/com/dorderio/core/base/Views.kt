package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.transition.TransitionManager
import android.view.View
import androidx.core.view.doOnLayout
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import com.dorderio.core.R

// VISIBILITY =========================

private const val defaultFadeDuration = 300L

/** Makes the view visible and fades it in over [duration] ms, then calls [end]. */
fun View.fadeIn(duration: Long = defaultFadeDuration, end: (() -> Unit)? = null) {
    animate().cancel()
    if (visibility != View.VISIBLE) alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).withEndAction { end?.invoke() }.start()
}

/**
 * Fades the view out over [duration] ms and then hides it (gone); with [applyTransition] the
 * parent animates its other children into the freed space. Calls [end] last.
 */
fun View.fadeOut(duration: Long = defaultFadeDuration, applyTransition: Boolean = false, end: (() -> Unit)? = null) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration).withEndAction {
        if (applyTransition) (parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
        visibility = View.GONE
        alpha = 1f
        end?.invoke()
    }.start()
}

fun View.fadeOut(completion: () -> Unit) = fadeOut(defaultFadeDuration, false, completion)

/** Fades the view in over [duration] ms, calling [start] as the animation starts. */
fun View.showAnimated(duration: Long = defaultFadeDuration, start: (() -> Unit)? = null, end: (() -> Unit)? = null) {
    animate().cancel()
    if (visibility != View.VISIBLE) alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).withStartAction { start?.invoke() }.withEndAction { end?.invoke() }.start()
}

fun View.animateIn(duration: Long = defaultFadeDuration) = fadeIn(duration)

fun View.show(duration: Long = defaultFadeDuration) = fadeIn(duration)

/** Fades the view out over [duration] ms; it is then invisible, or gone with [gone]. */
fun View.hide(duration: Long = defaultFadeDuration, gone: Boolean = false) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration).withEndAction {
        visibility = if (gone) View.GONE else View.INVISIBLE
        alpha = 1f
    }.start()
}

fun View.showView() {
    visibility = View.VISIBLE
}

fun View.hideView() {
    visibility = View.GONE
}

fun View.setVisible() {
    visibility = View.VISIBLE
}

/** Shows the "failed to load image" message in this text view. */
fun TextView.showBrokenAttachment() {
    setText(R.string.failed_to_load_image)
    visibility = View.VISIBLE
}

// KEYBOARD ===========================

@JvmName("hideKeyboardFromViewExt")
fun View.hideKeyboardFromView(fragment: Fragment?): Boolean = hideKeyboard(fragment)

fun hideKeyboardFromView(view: View, fragment: Fragment?): Boolean = view.hideKeyboard(fragment)

fun Fragment.hideKeyboardFromView(view: View?): Boolean = hideKeyboard(view)

fun Fragment.hideKeyboardFromFragment(view: View?): Boolean = hideKeyboard(view)

/** Hides the keyboard from the focused view of this context's activity. */
fun Context.hideKeyboardDefault(): Boolean = hideKeyboard()

// INSETS =============================

/** Calls [block] on this view with each new window insets; the insets are passed on unconsumed. */
fun <V : View> V.setOnApplyWindowInsets(block: V.(WindowInsetsCompat) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        block(insets)
        insets
    }
}

/** Calls [block] with the bottom (navigation bar) inset changes. */
fun <V : View> V.setOnApplyNavigationBarInset(block: V.(WindowInsetsCompat) -> Unit) = setOnApplyWindowInsets(block)

/** Calls [listener] with [view] and each new window insets. */
fun onApplyInsets(listener: (View, WindowInsetsCompat) -> Unit, view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        listener(v, insets)
        insets
    }
}

fun onApplyWindowInsets(listener: (View, WindowInsetsCompat) -> Unit, view: View) = onApplyInsets(listener, view)

@JvmName("onApplyPlatformWindowInsets")
fun onApplyWindowInsets(listener: (View, WindowInsets) -> Unit, view: View) {
    view.setOnApplyWindowInsetsListener { v, insets ->
        listener(v, insets)
        insets
    }
}

/** Pads the view by the top window inset, on top of its own padding (kept with [keepPadding]). */
fun View.applyTopInsets(keepPadding: Boolean = true) {
    val top = if (keepPadding) paddingTop else 0
    setOnApplyWindowInsets { updatePadding(top = top + it.systemWindowInsetTop) }
}

/** Pads the view by the bottom window inset, on top of its own padding (kept with [keepPadding]). */
fun View.applyBottomInsets(keepPadding: Boolean = true) {
    val bottom = if (keepPadding) paddingBottom else 0
    setOnApplyWindowInsets { updatePadding(bottom = bottom + it.systemWindowInsetBottom) }
}

fun View.fitStatusBar(keepPadding: Boolean = true) = applyTopInsets(keepPadding)

fun View.fitNavigationBar(keepPadding: Boolean = true) = applyBottomInsets(keepPadding)

/** Pads the view by the start, end and bottom window insets (see setWindowInsetPadding). */
fun View.applyWindowInsets() = setWindowInsetPadding(padStart = true, padBottomOnly = false)

fun View.applyInsets() = setWindowInsetPadding(padStart = false, padBottomOnly = true)

fun View.setupInsets() = setWindowInsetPadding(padStart = false, padBottomOnly = true)

/**
 * Calls [onBottomInset] with [view] and the bottom window inset each time the insets change; [view]
 * keeps its padding.
 */
fun applyWindowInsets(onBottomInset: (View, Int) -> Unit, view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        onBottomInset(v, insets.systemWindowInsetBottom)
        insets
    }
}

fun WindowInsetsCompat.getStartInset(): Int = startInset

private const val edgePaddingDp = 16f

/** Padding of content at the screen edges, in px. */
fun edgePadding(context: Context): Int = (edgePaddingDp * context.resources.displayMetrics.density).toInt()

/** Drops the app bar's shadow, and with [hideMatte] also the status bar matte behind it. */
fun View.hideShadowAndStatusBarMatte(hideMatte: Boolean) {
    elevation = 0f
    if (hideMatte) (context.activity as? Activity)?.window?.statusBarColor = android.graphics.Color.TRANSPARENT
}

/**
 * Runs [block] once the view is laid out: now if it already is and no layout is pending,
 * otherwise after its next layout.
 */
fun <V : View> V.doAfterLayout(block: V.() -> Unit) {
    doOnLayout { block() }
}
