package com.dorderio.core.util

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.InputStream
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.MediaType
import okhttp3.OkHttpClient

// ---- network kinds ----

private fun Context.activeCapabilities(): NetworkCapabilities? = try {
    val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    manager?.getNetworkCapabilities(manager.activeNetwork)
} catch (e: SecurityException) {
    logException(5, e)
    null
}

fun isUnmeteredConnection(context: Context?): Boolean =
    context?.activeCapabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true

fun Context.isWifiNetworkConnection(): Boolean =
    activeCapabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

fun Context.isVpnNetworkConnection(): Boolean =
    activeCapabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

/**
 * Whether the connection is slow: its estimated downstream bandwidth is under 1 Mbit/s (or, when
 * unknownIsSlow, the estimate is missing).
 */
fun isSlowConnection(context: Context?, unknownIsSlow: Boolean): Boolean {
    val capabilities = context?.activeCapabilities() ?: return unknownIsSlow
    val kbps = capabilities.linkDownstreamBandwidthKbps
    return if (kbps <= 0) unknownIsSlow else kbps < 1000
}

// ---- layout ----

fun <V : View> V.runWhenLaidOut(fragment: Fragment?, block: (V) -> Unit) = onLaidOutOrNow(fragment, block)

fun <V : View> V.onLayoutReady(fragment: Fragment?, block: (V) -> Unit) = onLaidOutOrNow(fragment, block)

fun <V : View> V.doOnNextLayout(fragment: Fragment?, block: (V) -> Unit) = onLaidOutOrNow(fragment, block)

fun <V : View> V.doAfterLayoutChanges(fragment: Fragment?, block: (V) -> Unit) = onLaidOutOrNow(fragment, block)

fun <V : View> V.whenLaidOut(fragment: Fragment?, block: (V) -> Unit) = onLaidOutOrNow(fragment, block)

/** Runs the block once the view is laid out and the condition holds. */
fun <V : View> V.onLaidOutIf(fragment: Fragment?, condition: (V) -> Boolean, block: (V) -> Unit) =
    addLayoutListener(fragment, condition, false, block)

val View.laidOut: Boolean get() = isLaidOutWithSize()

fun View.setBottomPadding(bottom: Int) = setPadding(paddingLeft, paddingTop, paddingRight, bottom)

fun setBottomPadding(bottom: Int, view: View) = view.setBottomPadding(bottom)

// ---- numbers and text ----

fun parseDoubleOrNull(s: String?): Double? = s?.trim()?.replace(',', '.')?.toDoubleOrNull()

fun String.parseNumberOrNull(): Double? = parseDoubleOrNull(this)

val DecimalFormatSymbols.percentChar: Char get() = getPercentSafely()

fun percentSign(symbols: DecimalFormatSymbols): String = symbols.getPercentSafely().toString()

fun percentSign(locale: Locale): String = percentSign(DecimalFormatSymbols.getInstance(locale))

/** An address with a scheme and without a trailing slash. */
fun normalizeUrl(url: String?): String? = url?.trim()?.takeIf { it.isNotEmpty() }?.let { webUri(it).toString().trimEnd('/') }

fun normalizedUrl(url: String?): String? = normalizeUrl(url)

/** As above for an address at hand; a blank one comes back as it is. */
@JvmName("normalizeUrlNonNull")
fun normalizeUrl(url: String): String = normalizeUrl(url as String?) ?: url

/** This address normalized (see normalizeUrl); itself when blank. */
val String.normalizedUrl: String get() = normalizeUrl(this) ?: this

fun mimeTypeFromExtension(extension: String): String? =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.normalizeExtension())

/** Thumbnail files of a size are told apart by a suffix: "_320x240". */
fun sizeSuffix(size: android.graphics.Point): String = "_${size.x}x${size.y}"

// ---- streams ----

fun readStreamText(stream: InputStream): String = stream.readString()

fun InputStream.readStream(): String = readString()

fun InputStream.readContent(): String = readString()

// ---- text fields and dialogs ----

fun Dialog.setMessageRes(messageId: Int) = setProgressMessage(messageId)

fun TextView.setError(message: CharSequence?, focus: Boolean) {
    showError(message)
    if (!focus) clearFocus()
}

/** The error goes away as soon as the user types. */
fun TextView.removeErrorWhenTyping() {
    onTextChanged { _, _, _, _ -> if (error != null || findTextInputLayout()?.error != null) clearError() }
}

// ---- HTTP ----

/** The shared HTTP client (set by the application). */
var httpClient: OkHttpClient?
    get() = client
    set(value) {
        client = value
    }

val jsonContentType: String get() = jsonMediaType.toString()

fun Context.launchUrl(url: String, vararg packagesToAvoid: String): Boolean = openUrl(url, *packagesToAvoid)

fun Fragment.launchUrl(url: String, vararg packagesToAvoid: String): Boolean = context?.openUrl(url, *packagesToAvoid) ?: false

// ---- coroutines ----

fun CoroutineScope?.safeLaunch(block: suspend CoroutineScope.() -> Unit): Job? = this?.launchCatching(block = block)

/** Runs the block in the owner's scope in the given context. */
fun Any.runOn(context: kotlin.coroutines.CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    lifecycleScopeOf(this).launchCatching(context, block)

fun Any.runInBackground(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScopeOf(this).launchCatching(IO, block)

fun runIn(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launchCatching(block = block)

/** Runs the block on the main thread (at once when already there). */
suspend fun <T> onUiThread(block: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.withContext(UI.immediate, block)

// ---- resources ----

/** The id of the named resource of the type in the app's package; 0 when there is none. */
fun String.resourceId(type: String, context: Context = appContextForResources()): Int =
    context.resources.getIdentifier(this, type, context.packageName)

private fun appContextForResources(): Context = com.dorderio.core.base.appContext()
