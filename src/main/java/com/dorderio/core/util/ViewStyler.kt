/*
 * Keeps the font resource ids the app sets, turns them into typefaces through a shared cache and
 * applies them. Body text takes the regular, bold, italic or bold-italic font that matches its
 * current style; titles take the first accent font that is set. The alert helpers walk a dialog's
 * title, message and three buttons, and overrideFont swaps a system typeface by reflection. A view
 * styled while the matching field is still 0 keeps its own font.
 */
package com.dorderio.core.util

import android.content.Context
import android.graphics.Typeface
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

/**
 * The app's fonts: the application sets the font resources (0 = keep the system font), the views
 * and dialogs ask for them here.
 */
object ViewStyler {
    var fRegular = 0
    var fItalic = 0
    var fBold = 0
    var fBoldItalic = 0
    var fSemiBold = 0
    var fAccentRegular = 0
    var fAccentBold = 0
    var fAccentBoldItalic = 0
    var fAccentSemiBold = 0

    /**
     * Keyed by font resource id. A font that failed to load is stored as null, so it is not loaded
     * again.
     */
    private val typefaces = SparseArray<Typeface?>()

    private fun typeface(context: Context, fontId: Int): Typeface? {
        if (fontId == 0) return null
        synchronized(typefaces) {
            if (typefaces.indexOfKey(fontId) >= 0) return typefaces[fontId]
        }
        // Loading runs outside the lock, which guards only the map reads and writes.
        val typeface = try {
            ResourcesCompat.getFont(context, fontId)
        } catch (e: Exception) {
            logException(5, e)
            null
        }
        synchronized(typefaces) { typefaces.put(fontId, typeface) }
        return typeface
    }

    /** Replaces one of Typeface's static system fonts (DEFAULT, SERIF ...) with the font. */
    fun overrideFont(context: Context, fontId: Int, staticTypefaceFieldName: String) {
        val typeface = typeface(context, fontId) ?: return
        try {
            // The field is static, so set takes null as its object; an unknown field name throws
            // and is only logged.
            Typeface::class.java.getDeclaredField(staticTypefaceFieldName).apply {
                isAccessible = true
                set(null, typeface)
            }
        } catch (e: Exception) {
            logException(5, e)
        }
    }

    /** The app font matching the view's current style (bold, italic). */
    fun applyDefaultFont(view: TextView) {
        if (view.isInEditMode) return
        // A view with no typeface counts as NORMAL. For a bold view whose fBold is 0, the lookup
        // gives null and the view keeps its font.
        val style = view.typeface?.style ?: Typeface.NORMAL
        val fontId = when (style) {
            Typeface.BOLD_ITALIC -> fBoldItalic
            Typeface.BOLD -> fBold
            Typeface.ITALIC -> fItalic
            else -> fRegular
        }
        typeface(view.context, fontId)?.let { view.typeface = it }
    }

    @JvmStatic
    fun applyStyle(view: TextView) = applyDefaultFont(view)

    fun styleView(view: View) {
        if (view is TextView) applyDefaultFont(view)
    }

    /** The accent font for titles, else the semi-bold one. */
    fun title(view: TextView) {
        // Takes the first non-zero of the three accent ids, else fSemiBold. For example, with
        // fAccentSemiBold 0 and fAccentBold set, the bold accent font is used.
        val fontId = fAccentSemiBold.takeIf { it != 0 } ?: fAccentBold.takeIf { it != 0 }
            ?: fAccentRegular.takeIf { it != 0 } ?: fSemiBold
        typeface(view.context, fontId)?.let { view.typeface = it }
    }

    fun styleAlert(dialog: AlertDialog) {
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.let { title(it) }
        dialog.findViewById<TextView>(android.R.id.message)?.let { applyDefaultFont(it) }
        for (which in intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL))
            dialog.getButton(which)?.let { applyDefaultFont(it) }
    }

    fun stylePlatformAlert(dialog: android.app.AlertDialog) {
        // The platform title id is looked up by name in the android package at run time.
        dialog.findViewById<TextView>(dialog.context.resources.getIdentifier("alertTitle", "id", "android"))?.let { title(it) }
        dialog.findViewById<TextView>(android.R.id.message)?.let { applyDefaultFont(it) }
        for (which in intArrayOf(android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_NEUTRAL))
            dialog.getButton(which)?.let { applyDefaultFont(it) }
    }

    // The same, under the names the whitelabel helpers use.
    fun style(view: TextView) = applyDefaultFont(view)

    fun styleButton(view: TextView) = applyDefaultFont(view)

    fun styleDialog(dialog: AlertDialog) = styleAlert(dialog)
}

val Fonts: ViewStyler get() = ViewStyler
