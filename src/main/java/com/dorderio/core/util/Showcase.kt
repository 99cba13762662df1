package com.dorderio.core.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import com.dorderio.core.base.Config
import com.dorderio.core.base.dp
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.remove

/*
 * Which tutorial hints (showcases) the user has seen. Each showcase has a key (a string resource);
 * a showcase highlights one target on a dimmed screen with a title and a description, until
 * tapped. The flags live in the preferences of the user that Config.showcasePrefsProvider names (the
 * app's own preferences while it names none).
 */

private fun showcasePrefs(): SharedPreferences = getPrefs(Config.showcasePrefsProvider().ifEmpty { null })

/** Whether the showcase under [keyRes] has not been shown yet. */
fun shouldShowcase(@StringRes keyRes: Int): Boolean = !showcasePrefs().getBoolean(getTextResource(keyRes))

/** Records that the showcase under [keyRes] was shown, so it is not shown again. */
fun setShowcaseShown(@StringRes keyRes: Int) = showcasePrefs().putBoolean(getTextResource(keyRes), true)

/** Makes the showcase under [keyRes] show again. */
fun resetShowcase(@StringRes keyRes: Int) = showcasePrefs().remove(getTextResource(keyRes))

// ---- showing a showcase ----

/**
 * What a showcase highlights: [bounds] in window coordinates, with a title and a description.
 * [d] is the radius of the highlight in dp (0: just around the bounds).
 */
class ShowcaseTarget(val bounds: Rect, val title: String?, val description: String?) {
    var d: Int = 0
}

/** A target around this view as it is now laid out, titled [titleRes]. */
fun View.showcaseTarget(@StringRes titleRes: Int): ShowcaseTarget =
    ShowcaseTarget(windowBounds(this), context.getString(titleRes), null)

/** A target around [view] with the title [titleRes] and the description [descriptionRes]. */
fun showcaseTarget(view: View, @StringRes titleRes: Int, @StringRes descriptionRes: Int): ShowcaseTarget =
    ShowcaseTarget(windowBounds(view), view.context.getString(titleRes), view.context.getString(descriptionRes))

private fun windowBounds(view: View): Rect {
    val location = IntArray(2)
    view.getLocationInWindow(location)
    return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
}

/**
 * Shows the showcase [target] once: nothing when the showcase under [keyRes] was shown before.
 * [onClickTarget] gets how it ended; [end] runs when it is gone. True when it is shown.
 */
fun Activity.showShowcase(
    target: ShowcaseTarget,
    @StringRes keyRes: Int,
    onClickTarget: ((TapTargetAction) -> Unit)? = null,
    end: (() -> Unit)? = null
): Boolean = ShowcaseUtils.showShowcase(this, target, keyRes, onClickTarget, end)

/** As Activity.showShowcase, in the fragment's activity (nothing when it has none). */
fun Fragment.showShowcase(
    target: ShowcaseTarget,
    @StringRes keyRes: Int,
    onClickTarget: ((TapTargetAction) -> Unit)? = null,
    end: (() -> Unit)? = null
): Boolean = activity?.showShowcase(target, keyRes, onClickTarget, end) ?: false

object ShowcaseUtils {
    @JvmStatic
    fun shouldShow(@StringRes keyRes: Int): Boolean = shouldShowcase(keyRes)

    /** A target around [view] titled [titleRes]. */
    @JvmStatic
    fun create(view: View, @StringRes titleRes: Int): ShowcaseTarget = view.showcaseTarget(titleRes)

    /** Shows the showcase once (see Activity.showShowcase); [actionOnDismiss] runs when it is gone. */
    @JvmStatic
    fun showShowcase(
        activity: Activity,
        target: ShowcaseTarget,
        @StringRes keyRes: Int,
        onClickTarget: ((TapTargetAction) -> Unit)? = null,
        actionOnDismiss: (() -> Unit)? = null
    ): Boolean {
        if (!shouldShowcase(keyRes) || activity.isFinishing || activity.isDestroyed)
            return false

        setShowcaseShown(keyRes)
        showcase(activity, target, getAccentOrCustomColor(activity), true, onClickTarget) { actionOnDismiss?.invoke() }
        return true
    }

    /** Shows the showcase once in the fragment's activity. */
    @JvmStatic
    fun show(fragment: Fragment, target: ShowcaseTarget, @StringRes keyRes: Int): Boolean =
        fragment.activity?.let { showShowcase(it, target, keyRes) } ?: false

    /**
     * Shows [target] over [activity] on a dimmed [color] background, whether shown before or not.
     * A tap on the target ends it with CLICK; a tap elsewhere ends it with CANCEL when
     * [cancelable], else is ignored. [onAction] gets how it ended, then [onDone] runs.
     */
    @JvmStatic
    fun showcase(
        activity: Activity,
        target: ShowcaseTarget,
        @ColorInt color: Int,
        cancelable: Boolean,
        onAction: ((TapTargetAction) -> Unit)? = null,
        onDone: () -> Unit
    ) {
        val root = activity.window?.decorView as? ViewGroup ?: return onDone()
        val overlay = ShowcaseOverlay(activity, target, color, cancelable) { overlay, action ->
            root.removeView(overlay)
            onAction?.invoke(action)
            onAction?.invoke(TapTargetAction.DISMISSED)
            onDone()
        }
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}

/** The dimmed screen with a clear circle over the target and the texts beside it. */
@SuppressLint("ViewConstructor")
private class ShowcaseOverlay(
    context: Context,
    private val target: ShowcaseTarget,
    @ColorInt color: Int,
    private val cancelable: Boolean,
    private val onEnd: (ShowcaseOverlay, TapTargetAction) -> Unit
) : FrameLayout(context) {
    private val dimPaint = Paint().apply { this.color = ColorUtils.setAlphaComponent(color, 0xE6) }
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val radius = if (target.d > 0) dp(target.d)
        else maxOf(target.bounds.width(), target.bounds.height()) / 2f + dp(8)
    private var ended = false

    init {
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        isClickable = true

        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = dp(24).toInt()
            setPadding(padding, padding, padding, padding)
        }
        target.title?.let { texts.addView(text(it, 20f)) }
        target.description?.let { texts.addView(text(it, 16f)) }

        // The texts go below the target when it is in the upper half of the screen, else above it.
        val screenHeight = resources.displayMetrics.heightPixels
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (target.bounds.centerY() < screenHeight / 2) {
            params.gravity = Gravity.TOP
            params.topMargin = (target.bounds.centerY() + radius).toInt()
        } else {
            params.gravity = Gravity.BOTTOM
            params.bottomMargin = (screenHeight - target.bounds.centerY() + radius).toInt()
        }
        addView(texts, params)
    }

    private fun text(value: String, sizeSp: Float) = TextView(context).apply {
        text = value
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
        canvas.drawCircle(target.bounds.exactCenterX(), target.bounds.exactCenterY(), radius, clearPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP && !ended) {
            val dx = event.x - target.bounds.exactCenterX()
            val dy = event.y - target.bounds.exactCenterY()

            if (dx * dx + dy * dy <= radius * radius)
                end(TapTargetAction.CLICK)
            else if (cancelable)
                end(TapTargetAction.CANCEL)
        }
        return true
    }

    /** A click with no touch (accessibility, the start host's `click` on its text) ends it as a tap beside the target. */
    override fun performClick(): Boolean {
        super.performClick()
        if (!ended && cancelable)
            end(TapTargetAction.CANCEL)
        return true
    }

    private fun end(action: TapTargetAction) {
        ended = true
        onEnd(this, action)
    }
}
