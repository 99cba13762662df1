/*
 * Validates a password typed for a protected PDF, stores it encrypted and retries raw PDF
 * handling. A returned string resource id signals an input error, and null means the password was
 * accepted.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.setString
import com.dorderio.core.util.encrypt
import com.dorderio.presentations.R
import java.io.File
import kotlin.jvm.internal.Ref

internal class PasswordEntryHandler(
  val userPrefs: SharedPreferences,
  val pdfFile: File,
  val activity: ToolbarActivity,
  val file: File,
  val via: String,
  val eventPrefix: String,
  val originalPath: String?,
  val folderId: Long?,
  val action: (Project) -> Unit,
  val enteredPassword: Ref.BooleanRef
) : (String) -> Int? {
    override fun invoke(it: String): Int? {
        // An empty entry is rejected with please_specify, and nothing is stored or retried.
        if (it.isEmpty())
            return R.string.please_specify

        // The password is stored encrypted and keyed by file path before the retry, so
        // handleRawPdf can read it.
        userPrefs.setString("prefsKeyPdfPasswordForPath_${pdfFile.path}", it.encrypt())
        activity.handleRawPdf(file, via, eventPrefix, originalPath, folderId, action)
        // The flag is set only after the retry call returns.
        enteredPassword.element = true
        return null
    }
}
