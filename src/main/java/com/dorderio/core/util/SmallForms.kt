package com.dorderio.core.util

import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.AlertBuilder

/*
 * Argument setters of screens, tooltips, alerts shown with test keys, and other short call forms.
 */

// ---- screen arguments ----

/** The index (page, tab) the screen starts at, under "index". */
fun <T : Fragment> T.setIndex(index: Int): T = withArgs("index" to index)

/** The kind of file a picker accepts, under "argMimeType". */
fun <T : Fragment> T.setMimeType(mimeType: String?): T = withArgs("argMimeType" to mimeType)

/** The header of a picker or dialog screen, under "argTitle". */
fun <T : Fragment> withTitle(fragment: T, title: CharSequence?): T = fragment.withArgs("argTitle" to title)

/** Sets the notification's title. */
fun NotificationCompat.Builder.withTitle(title: CharSequence?): NotificationCompat.Builder = setContentTitle(title)

// ---- tooltips ----

fun setTooltip(@StringRes textId: Int, view: View) = TooltipCompat.setTooltipText(view, view.context.getString(textId))

fun setTooltip(view: View, text: CharSequence?) = TooltipCompat.setTooltipText(view, text)

// ---- alerts ----

/**
 * Shows the alert with its buttons described by these test keys; a null key keeps the default
 * description (see showWithButtonDescriptions).
 */
fun AlertBuilder<out AlertDialog>?.showWithTestKeys(
    positiveKey: String? = null,
    negativeKey: String? = null,
    neutralKey: String? = null
): AlertDialog? = showWithButtonDescriptions(
    positiveKey ?: "popup.button.ok",
    negativeKey ?: "popup.button.cancel",
    neutralKey ?: "popup.button.cancel"
)

// ---- text ----

/** The URL without its query and fragment, so that no tokens or ids reach the logs. */
fun String.toLoggableUrl(): String = substringBefore('#').substringBefore('?')

/** This JSON read as the type of [token]; null when it does not parse (see fromJson). */
fun <T> String.toFlexibleType(token: TypeToken<T>): T? = fromJson(token)

/** Logs [message] at info level, prefixed with the name of the class that logs it. */
fun Any.logEvent(message: String?) = logAt(android.util.Log.INFO, "${javaClass.simpleName}: $message", null)

// ---- images and web views ----

/** Resizes to a size given in fractional pixels (rounded). */
fun com.squareup.picasso.RequestCreator.resize(width: Float, height: Float): com.squareup.picasso.RequestCreator =
    resize(kotlin.math.round(width).toInt(), kotlin.math.round(height).toInt())

/** A new web view in this context, with JavaScript on when [javaScriptEnabled]. */
@android.annotation.SuppressLint("SetJavaScriptEnabled")
fun android.content.Context.createWebView(javaScriptEnabled: Boolean): android.webkit.WebView =
    android.webkit.WebView(this).apply { settings.javaScriptEnabled = javaScriptEnabled }

// ---- more ways to show an alert with test keys ----

fun AlertBuilder<out AlertDialog>?.setTestKeys(positiveKey: String? = null, negativeKey: String? = null, neutralKey: String? = null): AlertDialog? =
    showWithTestKeys(positiveKey, negativeKey, neutralKey)

fun AlertBuilder<out AlertDialog>?.showWithKeys(positiveKey: String? = null, negativeKey: String? = null, neutralKey: String? = null): AlertDialog? =
    showWithTestKeys(positiveKey, negativeKey, neutralKey)

/** Shows the alert; back and outside taps close it (as any alert). */
fun AlertBuilder<out AlertDialog>?.showCancelable(positiveKey: String? = null, negativeKey: String? = null, neutralKey: String? = null): AlertDialog? =
    showWithTestKeys(positiveKey, negativeKey, neutralKey)

fun AlertBuilder<out AlertDialog>?.showDialogWithButtons(
    positiveButtonKey: String? = null,
    negativeButtonKey: String? = null,
    neutralButtonKey: String? = null
): AlertDialog? = showWithTestKeys(positiveButtonKey, negativeButtonKey, neutralButtonKey)

fun showCompatDialog(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showWithButtonDescriptions()

/** Describes the buttons of a shown [dialog] by these test keys (nothing without a dialog). */
fun setDialogButtons(dialog: AlertDialog?, positiveKey: String?, negativeKey: String?, neutralKey: String? = null) {
    dialog ?: return
    positiveKey?.let { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.contentDescription = it }
    negativeKey?.let { dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.contentDescription = it }
    neutralKey?.let { dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.contentDescription = it }
}

/** The header of a dialog screen (see withTitle). */
fun <T : Fragment> T.setDialogTitle(title: CharSequence?): T = withTitle(this, title)

/** The screen's arguments, created when it has none. */
fun Fragment.obtainArguments(): android.os.Bundle = args

// ---- text fields ----

/** Runs [block] with the new text after each change of the field. */
fun android.widget.TextView.onTextChange(block: (String) -> Unit) = addTextWatcher(null, null, block)

fun android.widget.EditText.onChange(block: (String) -> Unit) = addTextChangedListener(block)

/** Empties the field and clears its error. */
fun android.widget.TextView.reset() {
    text = null
    error = null
}

/** Shows the error [messageId] on the field (see showError). */
fun android.widget.TextView.error(@StringRes messageId: Int) = showError(messageId)

/** A value the user gave (a name, an address) trimmed; null when blank. */
fun sanitize(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

/** The host of this address; null when it has none. */
val String.host: String? get() = android.net.Uri.parse(this).host

/** The value stored as JSON under [key], read as the type of [token] (see getExtra). */
fun <T> android.os.Bundle.read(key: String?, token: TypeToken<T>): T? = getExtra(key, token)

/** A list of [items] to pick one from; [onClick] gets the index picked. */
fun android.content.Context.select(title: CharSequence?, items: List<CharSequence>, onClick: (index: Int) -> Unit): AlertBuilder<AlertDialog> =
    alertCompatSelector(title, items, onClick)

/** Shows [message] as the field's error (or its input layout's), taking the focus when [requestFocus]. */
fun android.widget.TextView.showErrorText(message: CharSequence?, requestFocus: Boolean) {
    val layout = findTextInputLayout()
    if (layout != null) {
        layout.error = message
        layout.isErrorEnabled = message != null
    } else
        error = message
    if (requestFocus && message != null) this.requestFocus()
}

fun <K, V> pairToMap(vararg pairs: Pair<K, V>): Map<K, V> = mapOf(*pairs)

/** The fragment's activity when it is one of the app's toolbar activities. */
fun Fragment.activityOf(): com.dorderio.core.activity.ToolbarActivity? = activity as? com.dorderio.core.activity.ToolbarActivity

/** The values as a list of picker items. */
fun <T> Array<T>.asItemList(): ArrayList<T> = ArrayList(asList())

/** The rest of the current zip entry as UTF-8 text (the stream stays open for the next entry). */
fun java.util.zip.ZipInputStream.readEntryAsString(): String = readBytes().toString(Charsets.UTF_8)

/** A file: URI of this file. */
fun java.io.File.toLocalUri(): android.net.Uri = android.net.Uri.fromFile(this)

/** An enum value as it is written in logs: its name in lower case. */
fun Enum<*>.toLogName(): String = name.lowercase(java.util.Locale.US)

/** A value as it is written in logs: the text, or "null". */
fun Any?.toLogText(): String = this?.toString() ?: "null"

/** The state of the network for debug reports: connected or not, and the kind of connection. */
fun networkDebugInfo(context: android.content.Context): org.json.JSONObject {
    val manager = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
    val capabilities = manager?.let { it.getNetworkCapabilities(it.activeNetwork) }
    return org.json.JSONObject()
        .put("connected", capabilities != null)
        .put("wifi", capabilities?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true)
        .put("cellular", capabilities?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) == true)
        .put("vpn", capabilities?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) == true)
        .put("metered", manager?.isActiveNetworkMetered == true)
}

// ---- views and dialogs ----

/** The notification channel [channelId] (created with [name] when missing); its id. */
fun notificationChannel(manager: android.app.NotificationManager, channelId: String, name: String?): String =
    manager.ensureChannel(channelId, name)

/** The app's fonts and accent colours on a shown [dialog] (see ViewStyler.styleAlert, applyWhitelabelDialog). */
fun styleDialog(dialog: AlertDialog, fragment: Fragment?) {
    ViewStyler.styleAlert(dialog)
    dialog.applyWhitelabelDialog(fragment)
}

/** Inflates [layoutId] into [parent] (attached when [attachToRoot]). */
fun inflateChild(parent: android.view.ViewGroup, layoutId: Int, attachToRoot: Boolean): View = parent.inflate(layoutId, attachToRoot)

/** Inflates [layoutId] for a dialog of [context], not attached to any parent. */
fun inflateView(layoutId: Int, context: android.content.Context): View =
    android.view.LayoutInflater.from(context).inflate(layoutId, null, false)

/** Text colours from the colour (state list) resource [colorId], so pressed and disabled states keep their colours. */
fun android.widget.TextView.setTextColorKeepingState(@androidx.annotation.ColorRes colorId: Int) {
    androidx.core.content.ContextCompat.getColorStateList(context, colorId)?.let { setTextColor(it) }
}

fun android.widget.TextView.applyText(@StringRes textId: Int) = setText(textId)

/** A short hint about [view] (its name, its action) as a toast. */
fun showTextHint(view: View, text: CharSequence) = view.context.toast(text)

/** Shows [textId] as a hint for [view]; true, so a long click that asks for the hint is consumed. */
fun showHint(view: View, @StringRes textId: Int): Boolean {
    view.context.toast(textId)
    return true
}

/** Whether the fragment is the one the user sees now (resumed, visible and alive). */
fun Fragment.isThisMostVisibleFragment(): Boolean = isOnScreen()

/** The HTML links (<a href>) of this text as clickable spans. */
fun String.insetLinks(): CharSequence = fromHtml(this)

/** Runs [block] with the window insets whenever they are applied to the view; the insets go on unchanged. */
fun View.setOnApplyWindowInsets(block: (androidx.core.view.WindowInsetsCompat) -> Unit) {
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        block(insets)
        insets
    }
}

/** Space of [margin] px between the pages of [pager]. */
fun setPageMargin(margin: Int, pager: androidx.viewpager.widget.ViewPager?) {
    pager?.pageMargin = margin
}

/** Moves [view] down by [offset] px inside its parent (its top margin); the caller requests the layout. */
fun offsetTop(@androidx.annotation.Px offset: Int, view: View) {
    (view.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.topMargin = offset
}

object AppBarHelper {
    /** Gives [view] (an app bar) the elevation [elevation] px. */
    @JvmStatic
    fun applyElevation(elevation: Int, view: View) = androidx.core.view.ViewCompat.setElevation(view, elevation.toFloat())
}

private val pendingTargets = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<com.squareup.picasso.Target, Boolean>())

/**
 * Loads the bitmap and passes it (null when it fails) to [onLoaded] while [owner] is alive. Picasso
 * holds targets weakly, so the target is kept here until the load ends.
 */
fun <T : Any> com.squareup.picasso.RequestCreator.intoTarget(owner: T, onLoaded: (android.graphics.Bitmap?) -> Unit) {
    val ownerRef = java.lang.ref.WeakReference(owner)
    val target = object : com.squareup.picasso.Target {
        override fun onBitmapLoaded(bitmap: android.graphics.Bitmap?, from: com.squareup.picasso.Picasso.LoadedFrom?) {
            pendingTargets.remove(this)
            if (ownerRef.get() != null) onLoaded(bitmap)
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: android.graphics.drawable.Drawable?) {
            pendingTargets.remove(this)
            e?.let { logException(4, it) }
            if (ownerRef.get() != null) onLoaded(null)
        }

        override fun onPrepareLoad(placeHolderDrawable: android.graphics.drawable.Drawable?) {}
    }
    pendingTargets.add(target)
    into(target)
}

/** Shows the dialog; a failure to show it (a finishing activity ...) is logged (see showSafely). */
fun android.app.Dialog.safeShow(): Throwable? = showSafely()

/** Shows the built alert (see showWithButtonDescriptions). */
fun AlertBuilder<out AlertDialog>?.showAndTrack(): AlertDialog? = showWithButtonDescriptions()

/** Shows the built alert (see showWithButtonDescriptions): the dialog shown, null when there was none. */
fun AlertBuilder<out AlertDialog>?.showSafely(): AlertDialog? = showWithButtonDescriptions()

/** The header of a picker or dialog screen (see withTitle). */
fun <T : Fragment> T.setTitle(title: CharSequence?): T = withTitle(this, title)

/** The header a picker screen was given (under "argTitle"), if any. */
fun customTitle(fragment: Fragment): String? = fragment.arguments?.getCharSequence("argTitle")?.toString()

/** An input field in the app's font and accent colours. */
fun android.widget.EditText.setUpEditText() {
    ViewStyler.applyDefaultFont(this)
    applyWhitelabel()
}

/** Hides what shows the activity is busy: its progress dialog and its progress bar. */
fun android.app.Activity.hideLoading() {
    (this as? com.dorderio.core.activity.ToolbarActivity)?.run {
        dismissProgressDialog()
        setMainProgressVisibility(View.GONE)
    }
}

fun android.app.Activity.stopLoading() = hideLoading()

/** The index of the page this screen shows in its pager (see setIndex); -1 when it has none. */
fun Fragment.pageIndex(): Int = arguments?.getInt("index", -1) ?: -1

/** This object as JSON, to pass in intents and arguments. */
val Any.serialized: String get() = toJson()

/** An enum value as analytics and file names write it: its name in lower case. */
val Enum<*>.analyticsName: String get() = name.lowercase(java.util.Locale.US)

/** Whether the view is laid out with a size. */
val View.hasValidLayout: Boolean get() = isLaidOutWithSize()

/** The screen that gets this one's result (the platform's target fragment, request code 0). */
@Suppress("DEPRECATION")
fun Fragment.setTargetFragment(target: Fragment?) = setTargetFragment(target, 0)

/** The keyboard's action key closes the field ("done"). */
fun android.widget.EditText.enableDoneAction() {
    imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_DONE
}

fun android.widget.ImageView.setIcon(@androidx.annotation.DrawableRes iconId: Int) = setImageResource(iconId)

/** The field's input is valid: its error is cleared. */
fun android.widget.TextView.setValid() = clearError()

/** How many activities the app's tasks hold now (another app's screen opened in a task counts too). */
val runningActivities: Int
    get() {
        val manager = com.dorderio.core.base.appContext().getSystemService(android.content.Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
            ?: return 0
        return manager.appTasks.sumOf { task ->
            try {
                task.taskInfo.numActivities
            } catch (e: IllegalArgumentException) {
                // The task went away meanwhile.
                0
            }
        }
    }

/** Links of a text: [attach] makes them call back with their URL (see LinkSpanHelper). */
object Links {
    @JvmStatic
    fun attach(owner: Any?, view: android.widget.TextView, onClick: (String) -> Unit) = LinkSpanHelper.setLinkHandler(owner, view, onClick)
}

/** Tints [view]'s image black or white when it would blend into its background (see setContrastColor). */
fun applyContrastColor(view: android.widget.ImageView, scope: kotlinx.coroutines.CoroutineScope?) = view.setContrastColor(scope)

/** A long press on the view shows the text [messageId] (see setLongClickToastRes). */
@Suppress("FunctionName")
fun View.Toast(@StringRes messageId: Int) = setLongClickToastRes(messageId)

/** The theme's list divider under each row of [recyclerView] but the last, inset by [inset] px at the start. */
fun addDividers(@androidx.annotation.Px inset: Int, recyclerView: androidx.recyclerview.widget.RecyclerView?) {
    recyclerView ?: return
    recyclerView.addItemDecoration(com.dorderio.core.base.recycler.DividerDecoration(recyclerView.context, inset.toFloat()))
}
