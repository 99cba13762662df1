package com.dorderio.app

import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.AppInfo
import com.dorderio.core.base.prefs
import com.dorderio.core.base.string
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.showWithButtonDescriptions
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

/**
 * The "log in via SSO" button: a dialog asks for the workspace (its name or address; the last one
 * used is prefilled). Its address is then resolved by [SsoLogInAction] (the workspace address is
 * requested without credentials and its redirects followed: GUESS, the code names no SSO path) and the
 * sign-in page it ends at opens; the workspace is remembered only once that worked.
 */
fun LandingActivity.logInWithSso() {
    val view = layoutInflater.inflate(R.layout.dialog_sso_log_in, null)
    val input = view.findViewById<EditText>(android.R.id.input)
    val progress = view.findViewById<View>(R.id.progressSso)
    input.setText(prefs(null).getString("prefsKeySsoWorkspace", null).orEmpty())

    val dialog = alertCompatCustom(string(R.string.log_in_via_sso), view) {
        // The positive button is re-wired after show() so that it keeps the dialog open while the
        // address is resolved.
        positiveButton(android.R.string.ok, OkDialogAction)
        negativeButton(android.R.string.cancel, NoOpDialogAction)
    }.showWithButtonDescriptions() ?: return

    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
        // "https://name.host/..." and "name.host" both come down to the workspace name
        val workspace = Ref.ObjectRef<String>()
        workspace.element = input.text.toString().trim()
            .substringAfter("://")
            .substringBefore('/')
            .removeSuffix(AppInfo.domain)
        if (workspace.element.isEmpty())
            return@setOnClickListener

        progress.visibility = View.VISIBLE
        val scheme = Uri.parse(ServerConfig.baseUrl).scheme ?: "https"
        SsoLogInAction(dialog, "", "$scheme://${workspace.element}${AppInfo.domain}/", progress, workspace, this)()
    }
}
