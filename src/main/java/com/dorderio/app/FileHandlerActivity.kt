/*
 * Runs the shared flow for screens opened with a file. onCreate shows a loading dialog and then
 * calls checkFileAndRequestPermission. That check closes the screen when the intent has neither a
 * data URI nor EXTRA_STREAM. Otherwise it asks for requiredPermission plus external write access,
 * and calls the subclass's openFile directly when requestPermissions returns true. In every other
 * case the answer comes back through onRequestPermissionsResult, which either ends the screen on a
 * denial or runs the check again. Both callbacks are final, so subclasses hook in only through
 * requiredPermission, permissionMessage and openFile.
 */
package com.dorderio.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import com.dorderio.app.utilities.ClearDismissListener
import com.dorderio.app.utilities.DismissProgressAction
import com.dorderio.app.utilities.FinishToolbarAction
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.ClipboardUrlHost
import com.dorderio.core.util.isAnyPermissionDenied
import com.dorderio.core.util.requestPermissions
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

abstract class FileHandlerActivity : ToolbarActivity(), ClipboardUrlHost {

    abstract val requiredPermission: String

    open val permissionMessage: Int
        get() = R.string.s_need_access_to_your_downloads_folder_to_save_your_file

    abstract fun openFile()

    /**
     * Counts the checks that reach the permission request; the retry in onRequestPermissionsResult
     * stops once this reaches 3.
     */
    var permissionRequestCount = 0

    /** Gives up on the file: the loading dialog goes (without its own finish) and the screen closes. */
    fun abortHandling() {
        ClearDismissListener(this)()
        DismissProgressAction(this)()
        FinishToolbarAction(this)()
    }

    fun checkFileAndRequestPermission() {
        if (intent.data == null && !intent.hasExtra(Intent.EXTRA_STREAM)) {
            showToastRes(R.string.the_selected_file_seems_to_be_missing)
            finish()
        } else {
            permissionRequestCount++
            // 5002 is the request code checked again in onRequestPermissionsResult
            if (requestPermissions(this, arrayOf(requiredPermission, Manifest.permission.WRITE_EXTERNAL_STORAGE), 5002))
                openFile()
        }
    }

    override val layoutRes: Int
        get() = R.layout.activity_container_no_toolbar

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showProgressDialog(R.string.loading)
        progressDialog?.setOnDismissListener(ActivityDismissListener(this, 2))

        checkFileAndRequestPermission()
    }

    final override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode != 5002)
            return

        if (isAnyPermissionDenied(grantResults)) {
            showToastMessage(getFormattedString(permissionMessage, getTextResource(R.string.app_name_full)))
            finish()
        } else if (grantResults.isNotEmpty() && permissionRequestCount < 3)
            checkFileAndRequestPermission()
    }
}
