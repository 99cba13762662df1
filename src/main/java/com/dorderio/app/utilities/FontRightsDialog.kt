/*
 * Configures the font-rights alert: when offered, it inflates an all-rights checkbox into the
 * dialog view, hands it to importPdf's checkbox state and wires its changes into the shared
 * BooleanRef, then adds an OK button that only closes and a Cancel button that shows a toast.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.core.util.inflateInto
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

class FontRightsDialog(
    private val offerOverrideForAllFutureFonts: Boolean,
    private val confirmedAllRights: Ref.BooleanRef,
    private val activity: Activity?
) : (AlertBuilder<*>, View) -> Unit {

    override fun invoke(builder: AlertBuilder<*>, dialogView: View) {
        if (offerOverrideForAllFutureFonts) {
            // If the view is not a ViewGroup or the checkbox is not a CompoundButton, cb is null
            // and no listener gets attached.
            val cb = (dialogView as? ViewGroup)?.inflateInto(R.layout.pdf_fonts_rights, true)
                ?.findViewById<View?>(R.id.cbConfirmedAllRights) as? CompoundButton
            importPdf.checkBox.confirmAllFontRights.set(cb)

            cb?.setOnCheckedChangeListener(FontRightsCheckListener(confirmedAllRights))
        }

        builder.positiveButton(android.R.string.ok, FontRightsOk)
        builder.negativeButton(android.R.string.cancel, FontRightsNotAccepted(activity))
    }

}
