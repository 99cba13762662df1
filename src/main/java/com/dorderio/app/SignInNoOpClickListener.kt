/*
 * A dialog listener that ignores the dialog it receives, for buttons that need no action.
 */
package com.dorderio.app

import android.content.DialogInterface

val NO_OP_CLICK_LISTENER = { _: DialogInterface -> }
