/*
 * View callback that, when isProgress is true, inflates the progress snackbar layout into the
 * given view. It then sets that layout's progress bar from the status's progress and indeterminate
 * flag.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.dorderio.app.model.ConversionStatus
import com.dorderio.core.util.inflateInto
import com.dorderio.presentations.R

internal class ShowProgressView(val isProgress: Boolean, val point: PdfEditingEntryPoint, val status: ConversionStatus) : (View) -> Unit {
            override fun invoke(view: View) {
                // A view that is not a ViewGroup, or a layout without progressBar, is skipped
                // without error.
                if (isProgress)
                    (view as? ViewGroup)?.inflateInto(R.layout.snackbar_progress, true)?.findViewById<ProgressBar>(R.id.progressBar)?.apply {
                        progress = status.progress
                        isIndeterminate = status.indeterminate
                    }
            }
        }
