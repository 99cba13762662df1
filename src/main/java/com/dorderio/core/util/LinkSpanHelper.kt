package com.dorderio.core.util

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.dorderio.app.OpenWebContainerAction

/** Makes the links of a text view call the app instead of the system browser. */
object LinkSpanHelper {

    private class LinkSpan(private val url: String, private val underline: Boolean, private val onClick: (String) -> Unit) :
        ClickableSpan() {
        override fun onClick(widget: View) = onClick(url)

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = underline
        }
    }

    private fun replaceLinks(tv: TextView, underline: Boolean, onClick: (String) -> Unit) {
        val text = tv.text as? Spanned ?: SpannableString(tv.text ?: return)
        val spannable = SpannableString(text)
        for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            val flags = spannable.getSpanFlags(span)
            spannable.removeSpan(span)
            spannable.setSpan(LinkSpan(span.url, underline, onClick), start, end, flags)
        }
        tv.text = spannable
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Each link of the text calls onClick with its URL. */
    fun setLinkHandler(owner: Any?, tv: TextView, onClick: (String) -> Unit) = replaceLinks(tv, true, onClick)

    fun addLinks(owner: Any?, tv: TextView, onClick: (String) -> Unit) = replaceLinks(tv, true, onClick)

    fun addClickableSpans(owner: Any?, tv: TextView, onClick: (String) -> Unit) = replaceLinks(tv, true, onClick)

    /** Like setLinkHandler, for texts whose links are not drawn underlined. */
    fun removeSpanIfUnderlinedIgnored(owner: Any?, tv: TextView, onClick: (String) -> Unit) = replaceLinks(tv, false, onClick)

    /** The links open in the app's web container (OpenWebContainerAction). */
    fun handleLinks(context: Context, tv: TextView) = replaceLinks(tv, true, OpenWebContainerAction(tv))
}

/** Helpers for groups of views. */
object ViewUtils {
    fun clearErrors(vararg views: TextView?) {
        for (view in views) view?.clearError()
    }

    /** Takes focus off the fields and hides the soft keyboard. */
    fun hideKeyboard(vararg views: View?) {
        for (view in views) {
            if (view == null) continue
            view.clearFocus()
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
