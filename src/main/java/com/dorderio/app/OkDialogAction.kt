/*
 * Empty dialog callback, passed with the OK string in CustomViewDialogAction.
 */
package com.dorderio.app

import android.content.DialogInterface

val OkDialogAction: (DialogInterface) -> Unit = {}
