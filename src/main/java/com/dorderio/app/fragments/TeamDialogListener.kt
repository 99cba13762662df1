/*
 * A dialog listener that ignores the dialog and does nothing.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

private val TeamDialogListener = { _: DialogInterface -> }
