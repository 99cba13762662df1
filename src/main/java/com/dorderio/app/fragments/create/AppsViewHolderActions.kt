/*
 * Binds three buttons of the apps view holder to their apps in one suspending call, each through
 * setAppAction.
 */
package com.dorderio.app.fragments.create

import android.widget.Button
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.MicroApp

suspend fun TemplatesOverview.AppsViewHolder.setAppActions(
        bGetPdfEditor: Button,
        bGetCommunicatorAi: Button,
        bGetBookCover: Button
) {
    setAppAction(bGetPdfEditor, App.PDF_EDITOR, isPdfFlavor)
    // Unlike the other two buttons, this one's flag is fixed to false.
    setAppAction(bGetCommunicatorAi, App.COMMUNICATOR_AI, false)
    setAppAction(bGetBookCover, App.WATT, microApp == MicroApp.WATT)
}
