/*
 * Gives other names to helpers defined elsewhere in the package; most are single calls into those
 * helpers, so their behaviour and edge cases are those of the target. A few do their own work: the
 * visibility fade drives the view's animator, the markdown and density helpers compute their
 * results here, and the host lookup picks a ToolbarActivity by the owner's type. No state is
 * shared between them and no call order is needed.
 */
package com.dorderio.core.util

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.Recycler
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.io.File
import java.net.URLEncoder
import org.jetbrains.anko.AlertBuilder
import org.json.JSONArray

// Other names for helpers of this package, as some callers name them.

/** Flags of an updatable PendingIntent (immutable where the system asks for it). */
val FLAG_UPDATE_CURRENT: Int get() = pendingIntentFlags()

/**
 * The block gets the change's text, start, before and count, as onTextChanged passes them.
 */
fun TextView.addAfterTextChangedListener(block: (s: CharSequence?, start: Int, before: Int, count: Int) -> Unit) =
    onTextChanged(block)

fun changeVisibility(visibility: Int, view: View) = view.applyVisibility(visibility)

/** Fades the view in or out to the visibility. */
fun animateVisibility(visibility: Int, view: View) {
    // Stops a fade still running, so a fade-out's end action cannot hide the view again after this
    // call asks for it visible.
    view.animate().cancel()
    if (view.visibility == visibility) {
        // Already at the wanted visibility: a fade cut off by the cancel above may have left it
        // partly transparent.
        view.alpha = 1f
        return
    }
    if (visibility == View.VISIBLE) {
        // Starts transparent before it turns visible, so it appears by fading in over 200 ms
        // instead of flashing fully opaque.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(200L).start()
    } else {
        // When hiding, the visibility changes only once the fade ends, and alpha goes back to 1 so
        // that a later plain visibility change shows the view opaque.
        view.animate().alpha(0f).setDuration(200L).withEndAction {
            view.visibility = visibility
            view.alpha = 1f
        }.start()
    }
}

/**
 * The label the package manager gives for the application.
 */
fun Context.appName(): String = applicationInfo.loadLabel(packageManager).toString()

/** **bold** and *italic* as styled text. */
fun String.applyMarkdown(): Spanned =
    fromHtml(replace(Regex("\\*\\*(.+?)\\*\\*"), "<b>$1</b>").replace(Regex("\\*(.+?)\\*"), "<i>$1</i>").replace("\n", "<br/>"))

fun NotificationCompat.Builder.applyTitle(title: CharSequence?): NotificationCompat.Builder = setContentTitle(title)

// ---- arguments ----

fun Fragment.argIndex(): Int = argumentIndex()

/**
 * These three functions and the property below all return the same args bundle, which
 * obtainArguments describes as created when the fragment has none.
 */
fun Fragment.argumentBundle(): Bundle = args

fun Fragment.fragmentArgs(): Bundle = args

fun Fragment.getArgsBundle(): Bundle = args

val Fragment.argumentsNeedingWorkaround: Bundle get() = args

/**
 * Null when the fragment has no arguments or no "text" entry.
 */
fun Fragment.argumentText(): String? = arguments?.getString("text")

// ---- hosts and states ----

fun asToolbarActivity(owner: Any?): ToolbarActivity? = when (owner) {
    is ToolbarActivity -> owner
    is Fragment -> owner.activity as? ToolbarActivity
    is Context -> owner.toolbarActivity
    else -> null
}

/**
 * Null when the fragment is detached or its activity is not a ToolbarActivity.
 */
fun Fragment.findToolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

/** Fragment transactions can be committed: added and its state not saved. */
fun Fragment.canCommitTransactions(): Boolean = isAlive && !isStateSaved

fun Fragment.canUpdateUi(): Boolean = isActive

fun Fragment.canProceed(): Boolean = isAlive

fun Activity.checkRequest(permissions: Array<out String>, requestCode: Int): Boolean =
    requestPermissions(this, permissions, requestCode)

val IntArray.deny: Boolean get() = anyDenied

// ---- text fields ----

fun TextView.clearFocusOnDoneOrSearch() = clearFocusOnImeAction()

fun TextView.clearInputError() = clearError()

fun String.formatHTML(): Spanned? = fromHtml(this)

fun String.fromHtmlCompat(): Spanned = fromHtml(this)

/**
 * Form encoding: "a b" becomes "a+b", whereas escaped below gives "a%20b".
 */
fun String.encodeWeb(): String = URLEncoder.encode(this, "UTF-8")

fun escaped(s: String): String = Uri.encode(s)

/**
 * A null path is turned into an empty string.
 */
fun String.getUrlPath(): String = Uri.parse(this).path ?: ""

// ---- drawables ----

fun Drawable.colorizeIcon(color: Int): Drawable = tint(this, color)

/**
 * Rounds to the nearest pixel using the system density, not a context's: at density 2.75, 10.dp =
 * 10 * 2.75 + 0.5 = 28.0, which gives 28.
 */
val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

// ---- JSON ----

fun <T> fromJsonString(json: String, token: TypeToken<T>, errorPrefix: String = ""): T? = json.fromJson(token, errorPrefix)

fun JSONArray.containsString(value: String?): Boolean = contains(value)

// ---- images ----

fun fromResource(@DrawableRes drawableId: Int): RequestCreator = loadResource(drawableId)

fun fromUrl(url: String?, priority: Picasso.Priority = Picasso.Priority.NORMAL): RequestCreator = loadPath(url, priority)

/**
 * The vertical padding defaults to the horizontal one, so fitInto(recycler, 8) pads by 8 in both
 * directions.
 */
fun RequestCreator.fitInto(recycler: Recycler<*>, horizontalPadding: Int = 0, verticalPadding: Int = horizontalPadding) =
    resizeForRecyclerWithDefaults(recycler, horizontalPadding, verticalPadding)

fun RequestCreator.fitToRecycler(recycler: Recycler<*>, widthOffset: Int, heightOffset: Int) =
    resizeForRecycler(recycler, widthOffset = widthOffset, heightOffset = heightOffset)

/**
 * Picasso's fit waits until the target ImageView is measured, so it only works for loads into an
 * ImageView.
 */
fun RequestCreator.fitToView(): RequestCreator = fit()

// ---- dialogs ----

fun AlertBuilder<out AlertDialog>?.display(): AlertDialog? = showWithButtonDescriptions()

/** Builds the alert asking to confirm (the caller shows it); [init] gives it its buttons. */
fun Fragment.confirm(@StringRes messageId: Int, init: AlertBuilder<out AlertDialog>.() -> Unit): AlertBuilder<AlertDialog>? =
    context?.alertCompat(messageId, null, init)

// ---- notifications and content ----

fun NotificationManager.ensureChannelNow(channelId: String, name: String?): String = ensureChannel(channelId, name)

suspend fun deleteOutputFile(uri: Uri?, resolver: ContentResolver, file: File?): Boolean? = uri.deleteContent(resolver, file)
