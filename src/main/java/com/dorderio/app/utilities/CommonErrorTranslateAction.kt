/*
 * Button action that copies an error message to the clipboard and opens it in Google Translate,
 * from an auto-detected language into the app's language.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.core.util.copyToClipboardWithSuccessMessage
import com.dorderio.core.util.openUrl
import com.dorderio.presentations.R
import java.net.URLEncoder

class CommonErrorTranslateAction(
    private val payment: Payment,
    private val message: String
) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        payment.activity?.copyToClipboardWithSuccessMessage(message, R.string.text_copied_to_clipboard)
        // URL-encoding keeps spaces and symbols in the message intact in the query string.
        payment.activity?.openUrl("https://translate.google.com/?sl=auto&tl=${getAppLocale().language}&text=${URLEncoder.encode(message, "utf-8")}&op=translate")
    }
}
