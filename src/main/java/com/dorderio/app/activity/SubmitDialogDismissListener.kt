/*
 * Dismiss callback that ignores the dialog and does nothing.
 */
package com.dorderio.app.activity

import android.content.DialogInterface

val submitDialogDismissListener = { _: DialogInterface -> }
