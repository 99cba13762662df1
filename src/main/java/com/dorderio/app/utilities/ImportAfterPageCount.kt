package com.dorderio.app.utilities

import android.net.Uri
import com.dorderio.core.activity.ToolbarActivity

internal class ImportAfterPageCount(private val activity: ToolbarActivity, private val onSchedule: (() -> Unit)?,
                                    private val pathOrUrl: String?, private val uri: Uri?, private val pageCount: Int?,
                                    private val folderId: Long?) : Function1<Int?, Unit> {
    override fun invoke(p1: Int?) {
        // p1 is the user's credit (fetchCredit). If the progress dialog is gone, the user dismissed
        // it while the credit was loading, so the result is dropped.
        if (!activity.isDialogShowing) return

        // A null credit means the lookup failed. The import service checks the credit against the
        // page count itself (ImportCreditsCheck).
        if (p1 != null)
            startPdfImport(activity, uri, pathOrUrl, pageCount, folderId, onSchedule)
        else {
            // Close the progress dialog before showing the error so the two don't stack.
            activity.dismissProgressDialog()
            showError(activity)
        }
    }
}
