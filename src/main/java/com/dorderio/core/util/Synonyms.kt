/*
 * Gives extra names for helpers defined elsewhere in this package, grouped by permissions,
 * fragment state and arguments, text and URLs, JSON, logging, coroutines, views and images. Nearly
 * every function forwards straight to one helper and keeps no state. Several names share one
 * target, so changing that target changes all of them. The few with logic of their own are the
 * null-defaulting checks, the argument readers, hasScheme, sha256, the hex colour, tintOrNull,
 * keyedBy and invalidateImage.
 */
package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// More names under which callers reach the helpers of this package.

// ---- connectivity and permissions ----

fun hasNoConnection(context: Context?): Boolean = !isOnline(context)

/**
 * The Boolean is whatever requestPermissions returns for the array and requestCode. The extension
 * on the next function returns the same result.
 */
fun hasPermissions(activity: Activity, permissions: Array<out String>, requestCode: Int): Boolean =
    requestPermissions(activity, permissions, requestCode)

fun Activity.hasPermissionsOrRequest(permissions: Array<out String>, requestCode: Int): Boolean =
    requestPermissions(this, permissions, requestCode)

/**
 * Forwards to the anyDenied property of the array, so an empty array gets whatever that property
 * gives.
 */
fun isAnyPermissionDenied(grantResults: IntArray): Boolean = grantResults.anyDenied

/** Whether the permission is not granted. */
fun Context.isDenied(permission: String): Boolean =
    androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED

/**
 * A fragment with no context (not attached) counts as denied and returns true, with no permission
 * check made.
 */
fun Fragment.isDenied(permission: String): Boolean = context?.isDenied(permission) ?: true

/**
 * A null context also gives true, the same as a detached fragment.
 */
fun isPermissionDenied(context: Context?, permission: String): Boolean = context?.isDenied(permission) ?: true

fun isPermissionMissing(fragment: Fragment, permission: String): Boolean = fragment.isDenied(permission)

// ---- fragment states ----

fun isAvailable(fragment: Fragment?): Boolean = fragment?.isAlive == true

/**
 * isDisplayed, isScreenVisible and isVisibleToUser all give isOnScreen(), so they always agree.
 */
fun Fragment.isDisplayed(): Boolean = isOnScreen()

/**
 * isFragmentAlive, isStillAlive, isSafe (Ui.kt) and isAvailable read the same isAlive property.
 * isAvailable also maps a null fragment to false.
 */
fun Fragment.isFragmentAlive(): Boolean = isAlive

fun Fragment.isStillAlive(): Boolean = isAlive

fun Fragment.isStillAttached(): Boolean = isAttached()

fun Fragment.isUiReady(): Boolean = isReady

val Fragment.isScreenVisible: Boolean get() = isOnScreen()

val Fragment.isVisibleToUser: Boolean get() = isOnScreen()

/**
 * Reads the "index" key, the same key as typeOrdinal and argumentIndex. Missing arguments give 0,
 * and getInt also gives 0 for a missing key, so "absent" and "index 0" cannot be told apart.
 */
fun Fragment.intArgument(): Int = arguments?.getInt("index") ?: 0

/**
 * Same pattern as above, under the "item" key.
 */
fun Fragment.itemArg(): Int = arguments?.getInt("item") ?: 0

fun indexArgument(fragment: Fragment): Int = fragment.argumentIndex()

fun Fragment.typeOrdinal(): Int = arguments?.getInt("index") ?: 0

/**
 * Missing arguments or a missing "text" key both give an empty string, never null.
 */
val Fragment.textArg: String get() = arguments?.getString("text") ?: ""

/** The screen a dialog answers: the requester id it was given (setRequesterId), else its own. */
fun uniqueId(fragment: Fragment): Long = fragment.screenId

// ---- text ----

fun String.isValidUrl(): Boolean = isUrl

/**
 * The JvmName keeps this top-level function apart from the String.isValidUrl extension above when
 * called from Java.
 */
@JvmName("isValidUrlOf")
fun isValidUrl(s: String?): Boolean = isUrl(s)

/**
 * isValidWebUrl, isOnlineUrl, isRemoteUrl and startsWithHttp all return isWebUrl.
 */
val String.isValidWebUrl: Boolean get() = isWebUrl

val String.isOnlineUrl: Boolean get() = isWebUrl


val String.isRemoteUrl: Boolean get() = isWebUrl

fun String.startsWithHttp(): Boolean = isWebUrl

fun hasScheme(url: String?): Boolean = url?.contains("://") == true

val String.html: Spanned get() = fromHtml(this)

/**
 * Passes the image getter with the legacy HTML mode; the html property above uses the one-argument
 * fromHtml instead.
 */
fun String.htmlToSpanned(imageGetter: android.text.Html.ImageGetter? = null): Spanned =
    fromHtml(this, imageGetter, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)

val TextView.stringText: String get() = textString()

val TextView.textValue: String get() = getTrimmedText()

fun String.stringToUri(): Uri = Uri.parse(this)

fun String.toWeb(): Uri = webUri(this)

fun File.toUrl(): String = Uri.fromFile(this).toString()

fun String.upperCased(): String = toUpperCaseUs()

val String.lowerCaseUS: String get() = toLowerCaseUs()

fun String.lowercaseKey(): String = toLowerCaseUs()

/**
 * Forwards to toKey, not to toLowerCaseUs like lowercaseKey above, so the two "lowercase key"
 * names can give different results.
 */
fun String.toLowerCaseKey(): String = toKey()

/**
 * Returns snakeToTitle, the same result as titleCase below.
 */
fun String.toCacheKey(): String = snakeToTitle()

fun titleCase(s: String): String = s.snakeToTitle()

fun String.toEnumConstantName(): String = toEnumName()

fun Enum<*>.toLowerCaseString(): String = toLowerCaseName()

fun Enum<*>.toEventName(): String = toLowerCaseName()

fun Enum<*>.loggableName(): String = toLowerCaseName()

fun Enum<*>.toSerializedName(): String = toLowerCaseName()

fun Enum<*>.keyName(): String = toLowerCaseName()

val Enum<*>.nameLowerCase: String get() = toLowerCaseName()

/**
 * Null and "" both give null; a blank " " is kept, because only emptiness is checked.
 */
fun String?.nonEmptyOrNull(): String? = takeIf { !it.isNullOrEmpty() }

fun Locale.toLanguageCode(): String = getLanguageCode()

fun Locale.toLocaleCode(): String = getLanguageCode()

fun Locale.localeCode(): String = getLanguageCode()

/**
 * Uses getNormalizedLanguage, while the three functions above use getLanguageCode.
 */
val Locale.localeLanguage: String get() = getNormalizedLanguage()

/** SHA-256 in hex. */
fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }

val Uri.urlHost: String get() = host ?: ""

/**
 * A string with no host, such as "notes.txt", gives an empty string.
 */
val String.urlHost: String get() = Uri.parse(this).host ?: ""

fun urlFileName(uri: String): String = uri.stripQueryAndPath

/**
 * The mask drops the alpha byte and %06X pads to six upper-case digits. For example 0xFF0000FF
 * gives "#0000FF" and 0x80336699 gives "#336699".
 */
fun Int.toHexColor(): String = String.format("#%06X", 0xFFFFFF and this)

fun colorHex(color: Int): String = color.toHexColor()

// ---- JSON ----

fun <T> String.toObject(token: TypeToken<T>, errorPrefix: String = ""): T? = fromJson(token, errorPrefix)

fun <T> toJsonWithType(token: TypeToken<T>, value: T): String = value.toJson(token)

fun <T> Bundle.jsonValue(key: String?, token: TypeToken<T>): T? = getExtra(key, token)

fun <T> android.content.Intent.jsonExtra(key: String?, token: TypeToken<T>): T? = getExtraFromIntent(key, token)

/**
 * The token is passed alongside the value so putTypedJson gets the full generic type, which is
 * needed for values like List<Foo>.
 */
fun <T> Bundle.write(key: String?, value: T, token: TypeToken<T>) = putTypedJson(key, value, token)

// ---- logging ----

fun logd(message: String) = logDebug(message)

fun logi(message: String) = logInfo(message)

fun logw(t: Throwable) = logWarning(t)

fun warning(message: String) = logWarning(message)

/**
 * Logs the throwable at DEBUG with no message. logCancel below does the same at INFO.
 */
fun logIgnored(t: Throwable) = logAt(android.util.Log.DEBUG, null, t)

fun Throwable.logAsHandled(priority: Int) = logAt(priority, null, this)

fun Throwable.logCancel() = logAt(android.util.Log.INFO, null, this)

fun logExceptionWithMessage(t: Throwable) = logException(t)

fun Throwable.toErrorMessage(): String = errorMessage(this)

/** Runs the block; null when it throws (cancellation goes through). */
inline fun <T> tryNothingOnCatch(priority: Int = android.util.Log.DEBUG, block: () -> T): T? = ignoreException(priority, block)

/**
 * The same as tryNothingOnCatch with its default DEBUG priority. Being inline, the block may
 * return from the enclosing function.
 */
inline fun <T> tryNullable(block: () -> T): T? = ignoreException(android.util.Log.DEBUG, block)

// ---- coroutines ----

fun CoroutineScope.launchIgnoreError(block: suspend CoroutineScope.() -> Unit): Job = launchCatching(block = block)

/**
 * launchIgnoreError, launchSafe and launchIgnoringCancellation make the identical launchCatching
 * call with its default context.
 */
fun CoroutineScope.launchSafe(block: suspend CoroutineScope.() -> Unit): Job = launchCatching(block = block)

/**
 * The immediate main dispatcher runs the block at once, without a re-dispatch, when the caller is
 * already on the main thread.
 */
fun CoroutineScope.launchOnUi(block: suspend CoroutineScope.() -> Unit): Job = launchCatching(UI.immediate, block)

/** Like launch, but a failure other than cancellation is only logged. */
fun CoroutineScope.launchIgnoringCancellation(block: suspend CoroutineScope.() -> Unit): Job = launchCatching(block = block)

/**
 * The same as launchOnUi, but the scope is passed as an argument.
 */
fun main(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launchCatching(UI.immediate, block)

val mainContext: kotlinx.coroutines.MainCoroutineDispatcher get() = UI

val uiContext: kotlinx.coroutines.MainCoroutineDispatcher get() = UI

val networkDispatcher: kotlinx.coroutines.CoroutineDispatcher get() = IO

// ---- views ----

fun setVisibility(visibility: Int, view: View) = view.applyVisibility(visibility)

/**
 * Forwards to applyVisibility, which writes the visibility only when it differs from the current
 * value.
 */
fun View.updateVisibility(visibility: Int) = applyVisibility(visibility)

fun TextView.showInputError(@StringRes messageId: Int) = showError(messageId)

fun TextView.showErrorRes(@StringRes messageId: Int) = showError(messageId)

fun TextView.hideKeyboard() = ViewUtils.hideKeyboard(this)

fun TextView.imeDone(action: () -> Unit) = onImeAction(action)

/**
 * The IME action hides the keyboard from this same text view.
 */
fun TextView.hideKeyboardOnDone() = onImeAction { ViewUtils.hideKeyboard(this) }

fun View.setLongClickTooltip(message: CharSequence?) = setLongClickToast(message)

fun View.tooltip(message: CharSequence?) = setLongClickToast(message)

fun View.showToolTip(message: CharSequence) = showViewToast(message)

/**
 * The message resource comes first and the view second, the reverse of the extension above.
 */
fun showToolTip(@StringRes messageId: Int, view: View) = view.showViewToastRes(messageId)

fun toasty(view: View, message: CharSequence) = view.showViewToast(message)

fun toasterAbove(@StringRes messageId: Int, view: View) = view.showViewToastRes(messageId)

fun Fragment.toastMessage(message: String?) = showFragmentToast(message)

fun Fragment.toastText(message: String?) = showFragmentToast(message)

fun Drawable.tintDrawable(color: Int): Drawable = tint(this, color)

fun Drawable.styledWithColor(color: Int): Drawable = tint(this, color)

/**
 * If either the drawable or the colour is null, the result is null and nothing is tinted.
 */
fun tintOrNull(drawable: Drawable?, color: Int?): Drawable? =
    if (drawable == null || color == null) null else tint(drawable, color)

fun View.tintBackground(color: Int) = setBackgroundTint(color, this)

// ---- images ----

fun String?.imageRequest(priority: Picasso.Priority = Picasso.Priority.NORMAL): RequestCreator = loadPath(this, priority)

fun requestImage(url: String?, priority: Picasso.Priority = Picasso.Priority.NORMAL): RequestCreator = loadPath(url, priority)

fun loadImage(url: String?, priority: Picasso.Priority = Picasso.Priority.NORMAL): RequestCreator = loadPath(url, priority)

fun requestResource(drawableId: Int): RequestCreator = loadResource(drawableId)

fun requestFile(file: File?): RequestCreator = loadFile(file)

fun RequestCreator.loadBitmap(): android.graphics.Bitmap? = getBitmap()

/** The image is cached under the key, so the same image loads again from the cache. */
fun RequestCreator.keyedBy(key: String?): RequestCreator = if (key == null) this else stableKey(key)

/**
 * A null path does nothing.
 */
fun invalidateImage(path: String?) {
    if (path != null) {
        // The path is marked invalidated before Picasso's cached entry for the same path is
        // dropped.
        markInvalidated(path)
        picasso.invalidate(path)
    }
}
