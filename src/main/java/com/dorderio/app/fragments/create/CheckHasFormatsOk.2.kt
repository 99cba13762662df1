package com.dorderio.app.fragments.create

import android.content.DialogInterface

/**
 * An OK handler that does nothing; tapping just closes the dialog.
 */
internal val checkHasFormatsOk: (DialogInterface) -> Unit = { }
