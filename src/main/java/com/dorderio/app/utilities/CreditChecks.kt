package com.dorderio.app.utilities

import android.app.Activity

/**
 * Runs [andDo] when the user has credits to pay for a credit-priced action with (the server
 * charges them when the action runs); with none, the credit packs or the upgrade screen are
 * offered instead ([showCreditsPromptOrUpsell]). A balance that could not be read runs nothing
 * and shows the error toast.
 */
fun checkCredits(activity: Activity, andDo: () -> Unit) {
    fetchCredit(activity) { credits ->
        when {
            credits == null -> showErrorToast(activity)
            credits > 0 -> andDo()
            else -> showCreditsPromptOrUpsell(activity, 1, "PDF credits")
        }
    }
}

/** Importing a PDF needs a paid plan: the launch config makes imports paid (pdf.free_imports off) and the user has no PDF access. */
fun requiresProForPdfImport(): Boolean = !canImportFreePdf
